/*
 * Runs a full-screen capture screen on the legacy android.hardware.Camera API, with the preview in
 * a TextureView whose surface callbacks open, configure and release the camera. A short tap on the
 * capture icon takes a still through PictureCapture, which starts a PictureSaveTask and a
 * PictureBitmapTask and reports back through the listener interfaces this view implements. A long
 * press, the countdown or a double clap records video instead. When sDebugMode is set, preview
 * frames flow through FrameAccumulator into VideoEncoderFromBuffer and VideoFinishTask finishes
 * the file; otherwise MediaRecorder records directly. Results can loop in a queue player with save
 * and trash controls before they are handed to CaptureCallback or CameraCallback, and each toolbar
 * choice is saved in SessionManager and applied again in configureCamera.
 */
package com.garralix.android.views.components;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;
import audio.core.dispatch.AudioDispatcher;
import audio.core.dispatch.AudioEvent;
import audio.core.dispatch.AudioProcessor;
import audio.core.dispatch.SilenceDetector;
import audio.core.dispatch.io.android.AudioDispatcherFactory;
import com.bumptech.glide.Glide;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.SharedObjects;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CameraEvents;
import com.garralix.android.util.CameraHelper;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.EncoderSpecs;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.FilterTools;
import com.garralix.android.util.FilterUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.NativeBufferUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ThreadUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.Tooltip;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.CameraMaskView;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.ExposureSliderView;
import com.garralix.android.views.LevelView;
import com.garralix.android.views.callbacks.BitmapListener;
import com.garralix.android.views.callbacks.CameraStateListener;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.callbacks.PictureListener;
import com.garralix.android.views.callbacks.VideoFinishListener;
import com.garralix.android.views.sensors.SensorHandler;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.NonEmptyFilterGroup;

import media.codec.audio.AudioConfig;
import media.codec.audio.AudioSession;

/**
 * Implements the preview surface listener, the buffer pools VideoEncoderFromBuffer draws from, and
 * the listener interfaces through which PictureCapture, PictureSaveTask and PictureBitmapTask hand
 * their results back to this view. All view lookups and wiring happen in init, which the
 * constructor calls.
 */
public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener, VideoEncoderFromBuffer.BufferProvider, CameraStateListener, BitmapListener, PictureListener {

    /**
     * A static pool of two threads, so every instance of the view shares it.
     */
    static final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
    public static boolean sEnabled = true;
    /**
     * Selects the recording path. When true, video is built from preview callback frames through
     * FrameAccumulator and VideoFinishTask; when false, MediaRecorder records straight from the
     * camera. It starts as the KitKat-or-later flag and is public, so callers can change it.
     */
    public static boolean sDebugMode = AndroidVersions.kitKatOrLater;
    /**
     * Static, so the last chosen flash mode carries over to new instances. init replaces it with
     * the flash default from SessionManager when that is non-empty, and configureCamera and
     * focusAt apply it through applyFlashMode.
     */
    public static String flashMode = Camera.Parameters.FLASH_MODE_ON;
    // audio sampling rates to try, in order
    public static final int[] SAMPLE_RATES = new int[]{
            22050, 11025, 16000, 8000
    };
    /**
     * Raw Camera.Parameters keys that buildOptions probes. getOptionType marks iso and iso-speed
     * as list options and the rest as range options.
     */
    static String[] EXPOSURE_PARAM_NAMES = new String[]{"iso", "iso-speed", "contrast", "sharpness", "saturation"};
    /**
     * Filled by buildOptions with the supported subset of the names above, at the same indexes as
     * sOptionLabels. While it is null, hasOptions reports that there are no options.
     */
    static String[] exposureParamKeys = null;
    /**
     * Labels for the option dialog, built from each key with its dashes turned into spaces and
     * then passed through AppTextUtils.capitalizeWords.
     */
    static String[] sOptionLabels = null;
    /**
     * Saved values of the slider options, keyed by parameter name. configureCamera writes each
     * non-null value into the parameters. Code that touches it synchronizes on the map itself, and
     * buildOptions swaps in a new map each time it runs.
     */
    static HashMap<String, Integer> extraParams = new HashMap<>();
    /**
     * getOptionType returns MODE_PHOTO for options described by min- and max- keys, which get a
     * slider, and MODE_VIDEO for options with a -values list, which get a list dialog.
     */
    static int MODE_PHOTO = 1;
    static int MODE_VIDEO = 2;
    /**
     * The stop-record container, aliased by initRecordControls. setRecordingState shows it while a
     * capture runs.
     */
    View overlayView;
    AnimatorSet showAnimator;
    CountDownTimer countdownTimer;
    public File outputFile;
    public Uri photoUri;
    boolean hasFlash;
    /**
     * The preview-bitmap task and save task of the current capture. releaseListeners detaches this
     * view from both so that late results are ignored.
     */
    PictureBitmapTask imageTask;
    PictureSaveTask orientationHelper;
    /**
     * True while the record button shows its recording state. setRecordingState returns early when
     * asked for the state this already holds.
     */
    boolean isCapturing;
    boolean boundsCached;
    String[] countdownOptions;
    int[] countdownDurations;
    Activity hostActivity;
    ProgressBar progressBar;
    /**
     * The PictureCapture of the last still. finishCapture hands it to captureCallback when
     * mDisplayRotation is 1.
     */
    PictureCapture processor;
    /**
     * Set by configureCamera when the camera offers JPEG. takePicture then registers the capture
     * as the JPEG callback instead of the raw callback.
     */
    boolean jpegSupported;
    /**
     * Held weakly so the view does not keep its fragment alive. openImageEditor skips the launch
     * once the fragment is gone.
     */
    WeakReference<com.garralix.android.fragments.BaseFragment> parentFragmentRef;
    boolean isPaused;
    OrientationProvider mOrientationListener;
    boolean mTextVisible;
    /**
     * Holds the string resource id of the message animateTextOverlay last showed. A request for a
     * different id while text is visible fades the old text out first.
     */
    int cameraFacing;
    AnimatorSet mButtonsAnimator;
    /**
     * True while the exposure marker is shown. setButtonsVisible keeps it in step and returns when
     * asked for the state it already has.
     */
    boolean continuousMode;
    /**
     * True while mExposureControl is shown. animateOptions flips it, and autoHideRunnable reads it
     * to decide whether to hide that control.
     */
    boolean exposureLocked;
    AnimatorSet animations;
    boolean isToolbarHidden;
    /**
     * Despite its name, holds the scene mode last passed to setSceneMode.
     */
    String currentFocusMode;
    /**
     * Set once buildOptions has run, so configureCamera and showOptionsDialog do not rebuild the
     * option list again.
     */
    boolean hideScheduled;
    View flashButton;
    /**
     * Default focus point for updateFocusArea when no touch has been made: focusX and focusY are
     * the frame centre in view coordinates, and mFocusCenterX with dragOffset are the same point
     * in raw coordinates.
     */
    Rect mFocusArea;
    float focusX;
    float focusY;
    float mFocusCenterX;
    float dragOffset;
    private View bottomMaskView;
    /**
     * Despite their names, these hold the width and height of the last saved picture bitmap, which
     * openImageEditor passes into the edit intent.
     */
    private int lastOrientation;
    private int savedHeight;
    /**
     * Height of the toolbar above the preview. It becomes the preview's top margin and is added to
     * touch y values so focus points match screen positions.
     */
    private int mPreviewTopOffset;
    /**
     * The FrameAccumulator of the current encoder recording. The preview callback submits frames
     * to it only while isRecording is set and it is not stopping.
     */
    FrameAccumulator accumulator;
    /**
     * Bytes in one preview frame, computed in onSurfaceTextureAvailable. Every callback buffer is
     * allocated at this size.
     */
    int frameBufferSize;
    Toast toast;
    Camera.Parameters cameraParams;
    boolean exposureSliderShown;
    AnimatorSet exposureAnimator;
    /**
     * Created on the first focusAt and reused afterwards. It reads the view's fields at the moment
     * it fires, so it always restores the focus mode currently chosen.
     */
    Camera.AutoFocusCallback autoFocusCallback;
    /**
     * Once set, updateLabels leaves the overlay container's visibility as it is.
     */
    boolean isVideoMode;
    /**
     * A 4:3 size aligned up from the screen width, computed once and used to load each saved
     * picture into the image view.
     */
    ViewUtils.Size imageSize;
    boolean extraWbInitialized;
    /**
     * Time of the last finishCapture or session reset. takePicture copies it into captureId, and
     * onFinishSavingPictureBitmap ignores results carrying any other id.
     */
    long lastTapTime;
    private Animator mTextAnimator;
    private Handler mTextHandler;
    /**
     * Told onShow when a session restarts and onHide when the preview stops or its surface is
     * destroyed.
     */
    RecordingListener listener;
    private boolean timerEnabled;
    private View bottomBar;
    private AppCompatImageView bottomBarIcon;
    private View topBar;
    private View controlsBar;
    private View adjustIcon;
    private View captureOverlay;
    private int cameraComponentsColor;
    /**
     * Scratch array sized to cameraSettings.outFrameBytes. It is handed to each new
     * VideoEncoderFromBuffer and reallocated only when that size changes.
     */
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
    /**
     * The exposure compensation index currently held. null means none is held, and the camera runs
     * at 0 with auto exposure free.
     */
    private Integer exposureCompensation;
    private IconTextView exposureLockIcon;
    private View queueHintView;
    private int toolbarHeight;
    private boolean timerOptionsVisible;
    private boolean exposureCompensationSupported;
    private View queueOverlay;
    private AppCompatImageView previewIcon;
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
    /**
     * The orientation the user locked to, or null when the controls follow the device.
     */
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
    /**
     * Last preview touch. cropLeft and cropTop are view coordinates with the top offset added,
     * cropRight and cropBottom raw screen coordinates. Once all four are set, refocusing uses
     * them.
     */
    private Float cropLeft;
    private int exposureRange;
    private View galleryButton;
    private TextView timerIcon;
    private float exposureStep;
    private int zoomStep;
    private View flashToggle;
    private IconTextView flashIcon;
    private TextView countdownText;
    private Integer savedZoom;
    /**
     * The zoom factor shown at the top index, capped in configureCamera. setupZoomControls
     * interpolates the label between 1x and this value.
     */
    private float maxZoom;
    private List<Integer> zoomRatios;
    private int maxZoomIndex;
    private int zoomProgress;
    /**
     * Set by configureCamera from isZoomSupported. setZoom and animateOptions do nothing without
     * it.
     */
    private boolean mZoomSupported;
    private LinearLayout sceneModeContainer;
    private TextView exposureLabel;
    private View timerToggle;
    private TextView zoomLabel;
    private View gridToggle;
    private LinearLayout mToolbarContainer;
    /**
     * Receives queue-mode video results: onComplete as an accumulator begins stopping,
     * onTaskSucceeded with the finished task, and onTaskFailed when stopping or releasing throws.
     */
    private CameraCallback cameraCallback;
    private int tempId;
    private Rect previewRect;
    private TextView sceneModeText;
    private View levelToggle;
    private IconTextView timerButtonIcon;
    private View settingsButton;
    private GPUImageView gpuImageView;
    private NonEmptyFilterGroup gpuFilter;
    private FilterUtils.FilterInfo filterInfo;
    private File tempFile;
    private CustomImageView imageView;
    CaptureCallback captureCallback;
    private Camera camera;
    /**
     * Set by configureCamera to whether displayOrientation is 90 or 270. It picks width or height
     * order in size math, and shouldMirrorPicture returns it.
     */
    private boolean isFrontCamera;
    /**
     * The size the preview and the encoder run at. configureCamera sets it equal to previewSize.
     */
    private Camera.Size recordSize;
    /**
     * Size used for MediaRecorder and for the size finishCapture reports. It falls back to
     * recordSize when the camera lists no video sizes.
     */
    private Camera.Size videoSize;
    private float previewAspect;
    private Camera.Size pictureSize;
    private Camera.Size previewSize;
    private PhotoViewCircle focusIndicator;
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
    /**
     * Not read by the rotation code, which uses cameraRotation and displayOrientation.
     */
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
    /**
     * The angle passed to setDisplayOrientation, derived in configureCamera from the sensor
     * orientation and display rotation.
     */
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
    /**
     * Encoder settings built from the camera parameters. They are rebuilt only when cameraId is
     * -1, and their format becomes the preview format.
     */
    EncoderSpecs cameraSettings;
    /**
     * Whether the recording includes audio. showPreview sets it for shown videos,
     * onQueueVideoFinished reads it to choose the media type code, and VideoFinishTask derives its
     * rotation code from it.
     */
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
    private int activePanel = -1;
    boolean soundsLoaded = false;
    HashSet<String> loadedSounds = new HashSet<>();
    List<View> rotatableViews = new ArrayList<>();
    public boolean mQuickCapture = false;
    /**
     * When set, setupBuffersIfNeeded adds ten more preview callback buffers before recording.
     */
    private boolean buffersReady = false;
    private int orientationDegrees = 0;
    private int captureMode = 1;
    private int orientationFlag = 1;
    /**
     * One thread runs both the start and the release of clap audio, so a release queued after a
     * start waits for that start to finish and the two never overlap.
     */
    private Executor executor2 = Executors.newSingleThreadExecutor();
    boolean cameraReleased = false;
    /**
     * With it on, a capture stays on screen with a Save button and recorded videos loop in the
     * queue player; with it off, a photo is handed over right after it is taken.
     * setShowPreviewAndSaveButton sets it.
     */
    private boolean isQueueEnabled = true;
    private boolean whiteBalanceSupported = false;
    private boolean buttonsVisible = true;
    private boolean continuousFocusSupported = false;
    private boolean continuousFocusEnabled = true;
    private boolean autoFocusSupported = false;
    int pendingFrames = 0;
    /**
     * Set once setupBuffersIfNeeded has filled both native buffer pools, and cleared when they are
     * freed for a size change.
     */
    private boolean isQueueRunning = false;
    private boolean videoPrepared = false;
    /**
     * Holds the preview format chosen by EncoderSpecs, not a camera index. -1 makes the next
     * configureCamera rebuild cameraSettings and choose the format again, which is why
     * orientation, facing and quality changes reset it. It is also passed to the encoder.
     */
    int cameraId = -1;
    private int encodeBufferSize = 2048;
    /**
     * Created with the constructing thread's looper, the UI thread, and used by timerRunnable.
     * Clearing all of its messages stops the recording timer.
     */
    Handler mainHandler = new Handler();
    // advances the recording progress every 100 ms and stops recording after 5 seconds
    final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isRecording) {
                    // time is read before the increment, so the label shows the seconds reached at
                    // the start of this tick. The int division yields whole seconds, e.g. 2300 ms
                    // shows 0:02.
                    int time = recordProgress.getProgress();
                    // Progress steps by 100 from 0, so the tick that finds 5000 would reach 5100
                    // and instead ends the recording, about 5 s in. Clearing mainHandler first
                    // ensures no further tick runs after the stop is posted.
                    if (recordProgress.getProgress() + 100 > 5000) {
                        mainHandler.removeCallbacksAndMessages(null);

                        MainThreadExecutor.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                playShutterBeep();
                                finishVideoRecording();
                            }
                        });
                        return;
                    }
                    recordProgress.setProgress(recordProgress.getProgress() + 100);
                    elapsedTimeText.setText(String.format("0:%02d", Math.round(time / 1000)));
                    mainHandler.postDelayed(this, 100);
                } else {
                    // Once recording has ended, the toolbar returns and the progress hides. Not
                    // reposting ends the loop.
                    hideRecordingUi();
                }
            } catch (Throwable e) {
                // A throwable is only logged, and the loop ends because nothing reposts it.
                ErrorLogger.log(e);
            }
        }
    };
    boolean isEnabled = true;
    boolean autoHideEnabled = true;
    boolean isFinished = false;
    private CameraHandlerThread cameraThread = null;
    AtomicInteger mPendingCaptures = new AtomicInteger(0);
    /**
     * Preview callback buffers kept for reuse across camera restarts, at most the 15 that
     * onSurfaceTextureAvailable and setupCameraPreviewBuffers request.
     */
    ArrayList<byte[]> callbackBuffers = new ArrayList<>(15);
    /**
     * Loud pulses counted within the clap window. A gap of more than 2 s resets it to 0.
     */
    AtomicInteger captureCounter = new AtomicInteger();
    long lastClapTime = 0;
    long autoHideDelay = 2000;
    Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            // The slider hides only when no exposure is held here or saved in SessionManager. The
            // local named continuous is just mZoomSupported, and the zoom control hides only while
            // shown and while activePanel is 0.
            boolean unlocked = isExposureUnlocked();
            if (unlocked) {
                hideExposureSlider(unlocked);
            }
            boolean continuous = mZoomSupported;
            if (continuous) {
                if (exposureLocked && activePanel == 0) {
                    animateOptions(false, continuous);
                }
            }
        }
    };
    Rect visibleRect = new Rect();
    /**
     * Set by setContinuousCapture. It enables the capture tooltips and keeps the preview texture
     * view attached when a session resets.
     */
    private boolean tooltipEligible = false;
    /**
     * Pool of encoder output buffers, capped at 40 by recycleOutputBuffer. Buffers past the cap
     * are freed.
     */
    LinkedList<ByteBuffer> freeBuffers = new LinkedList<>();
    /**
     * Counts output buffers newly allocated, not frames. getTransformOutputPoolAllocations reports
     * it.
     */
    int frameCount = 0;
    /**
     * Pool of encoder input buffers, capped at 25 by releaseBuffer.
     */
    LinkedList<ByteBuffer> mCropPool = new LinkedList<>();
    int cropPoolSize = 0;
    boolean cropPoolReady = false;
    /**
     * Runs the delayed refocus. release and stopFocusTimer clear it.
     */
    Handler mFocusHandler = new Handler();
    static HashMap<String, Integer> valuesByKey = new HashMap<>();
    private View lockToggleView;
    private View bottomToolbar;
    private View bottomContainer;
    private AppCompatImageView modeIcon;
    private AppCompatImageView switchIcon;
    private IconTextView cameraIcon;
    private IconTextView cameraIconUnselected;
    private boolean hideDoneButton;
    private View mSettingsButton;
    private TextView overlayMaskDeleteText;
    private View timerButton;
    private View gridButton;
    private View flashToggleButton;
    private TextView overlayMaskText;
    private View sceneModeButton;
    private View settingsIcon;
    private View captureHintView;
    private View zoomContainer;
    private View closeIcon;
    private View overlayView2;
    private TextView elapsedTimeText;
    private View flashOnButton;
    private View flashOffButton;
    private View flashAutoButton;
    /**
     * Rotation given to Parameters.setRotation, MediaRecorder and the encoder. It is 0 while
     * sideways, otherwise the display orientation for the back camera or the sensor-plus-display
     * angle for the front one.
     */
    private int cameraRotation;
    int exposureProgress;
    /**
     * The last orientation passed to setOrientation without immediate, that is, where the device
     * really points.
     */
    public int cameraOrientation2;
    /**
     * Screen width and the height of a 4:3 portrait frame at that width; the layout math in init
     * and setOrientation uses both.
     */
    private int mWidth;
    private int mHeight;
    private int insetSpacing;
    private int insetHalfSpacing;
    boolean layoutMeasured;
    private String videoQuality = "medium";
    boolean flipped = false;
    Tooltip cameraCallback2;
    List<View> extraRotatingViews = new ArrayList<>();
    private AnimatorSet rotationAnimator;
    boolean enabledState = true;
    /**
     * When true, showRecordControls keeps the capture overlays hidden, the clap icon is hidden on
     * reset, and isShutterSoundEnabled turns the countdown off.
     */
    public boolean isRecordingLocked = false;
    /**
     * True while a countdown runs. startCountdownRecording reads it to turn a second tap into a
     * cancel, and the clap processor ignores sound during it.
     */
    private boolean clapPaused = false;
    View cameraOverlayView;
    private int preferredOrientation = 1;
    /**
     * When false, the adjust icon is never enabled, rotated or shown.
     */
    private boolean exposureVisible = false;
    public static boolean longPressEnabled = true;
    View stopRecordContainer;
    PictureCapture capturedPicture;
    PictureBitmapTask pictureLoader;
    boolean previewActive;
    WeakReference<BaseFragment> fragmentRef;
    boolean toolbarHidden;
    float previewScale;
    int cameraIndex;
    boolean isCameraReady;
    /**
     * Read by the capture touch handler. When true, a touch on the camera icon ends the recording
     * instead of a release.
     */
    boolean recordingLocked;
    long recordStartTime;
    private int bottomOffset;
    private View exposureSliderContainer;
    private int previewOffset;
    private boolean cameraIconPressed;
    private View orientationLockIcon;
    private View orientationUnlockIcon;
    private View orientationUnlockIconRed;
    private View modeIconView;
    private View modeLabelView;
    private FrameLayout.LayoutParams centerLayoutParams;
    private View topToolbar;
    private TextView sceneModeLabel;
    private LinearLayout sceneModeToolbarLayout;
    /**
     * Screen rectangle of the camera icon, taken once on the first touch and reused by the capture
     * gesture code.
     */
    private Rect cameraIconBounds;
    private TextView startRecordText;
    private View roundRecIcon;
    private View selectIcon;
    private CustomImageView imagePreview;
    private FocusView focusView;
    private View trashIcon;
    private boolean frontCameraEnabled;
    private FrameLayout cameraPreviewContainer;
    private TextureView textureView;
    private FrameLayout imagePreviewContainer;
    private TextView selectIconText;
    private View cameraToolbar;
    private View imagePreviewToolbar;
    private View imageEditorToolbar;
    private View imageEditorOptionsContainer;
    private View seekBarContainer;
    private SeekBar seekBar;
    private View overlayLoadingView;
    private View progressBarContainer;
    private ProgressBar videoProgressBar;
    private View frontCameraIcon;
    private View overlayMaskRed;
    private FrameLayout overlayContainer;
    private View dummyTouchContainer;
    private View flashToolbar;
    /**
     * The slider listener applies a value only when both minExposure and maxExposure are non-null.
     */
    Integer minExposure;
    Integer maxExposure;
    int linkColor;
    View startRecordContainer;
    /**
     * Slider position from 0 to 1, where 0.5 is neutral. It is saved with the compensation when
     * the exposure is locked.
     */
    private float exposureLevel = 0.5f;
    /**
     * Current zoom index. -1 means configureCamera has not read it yet and restores the saved or
     * current index.
     */
    private int zoomIndex = -1;
    public boolean photoOnlyMode = false;
    private boolean touchDisabled = false;
    /**
     * When set, init creates a GPUImageView for filter editing. A failure while creating it clears
     * the flag again.
     */
    private boolean gpuImageEnabled = false;
    private boolean imageAdjustEnabled = false;
    boolean paused = false;
    ArrayList<byte[]> frameBuffers = new ArrayList<>(15);
    long hintDurationMillis = 2000L;
    /**
     * Static pool of two threads on which VideoFinishTask, PictureSaveTask and PictureBitmapTask
     * run.
     */
    static final ExecutorService executor = Executors.newFixedThreadPool(2);
    static String[] sCachedStrings = null;
    static int sMode = 1;
    /**
     * Used as a color int, not a width. It tints the zoom icon and colors the lock glyph and the
     * exposure marker.
     */
    int displayWidth;
    // countdown duration in milliseconds, chosen in the countdown dialog
    int aspectRatioMode;
    float lastTouchX;
    float lastTouchY;
    int currentMode;
    /**
     * Set once onSurfaceTextureAvailable has opened and configured the camera, and cleared by
     * stopCamera. setFlashMode and the clap processor check it.
     */
    private boolean cameraReady = false;
    AnimatorSet toolbarAnimator;
    RecordingListener recordingListener;
    private View levelDialog;
    private View controlsPanel;
    private View bottomPanel;
    private View topPanel;
    int selectedIndex;
    DeviceUtils deviceUtils;
    View contentView;
    long lastEventTime = 0L;
    long eventDelay = 2000L;
    int retryCount = 0;
    boolean pendingStart = false;
    boolean mCameraIconBoundsCached;
    private View photoOverlayView;
    private View resultView;
    /**
     * Shutter sound player, prepared on a background thread in init and freed by release.
     */
    private MediaPlayer player;
    /**
     * Player of the looping queue video. releasePlayer frees it, and isPlayerActive reports
     * whether it exists.
     */
    private MediaPlayer mediaPlayer;
    private IconTextView mCameraIcon;
    private LevelView lvView;
    File outputVideoFile;
    /**
     * Serves as the capture kind: takePicture and photo previews set 1, recordings and video
     * previews set 2, and finishCapture branches on it. applyOrientationFlag also passes it as an
     * orientation.
     */
    public int mDisplayRotation;
    Camera.Parameters mParams;
    /**
     * Highest zoom index the zoom control steps to, scaled down in configureCamera so its factor
     * matches maxZoom.
     */
    private int maxZoom2;
    /**
     * cameraRotation when the recording began. applyQueueTransform reads it to fit the looping
     * video.
     */
    private int savedOrientation;
    private View mSettingsLockPanel;
    /**
     * Despite the name, holds the minimum exposure compensation index, which the Camera API
     * reports as 0 or less. Slider values below the midpoint scale by it.
     */
    Integer maxExposure2;
    int defaultColor;
    private TextView mZoomLabel;
    private AppCompatImageView mZoomIcon;
    private TextureView queueTextureView;
    boolean zoomSupported;
    ProgressBar doneProgressBar;
    boolean exposureAnimating;
    AnimatorSet focusAnimator;
    boolean showTooltip;
    CameraEvents.Listener cameraEventsListener;
    long gestureStartTime;
    private boolean tooltipSuppressed;
    private boolean isTakingPicture;
    private Thread audioThread;
    private AudioDispatcher audioDispatcher;
    private View backIcon;
    private View btn_brightness;
    private View btn_contrast;
    private View btn_vignette;
    private View btn_sharpen;
    private GPUImageFilter currentFilter;
    private FilterTools.FilterAdjuster filterAdjuster;
    private MediaPlayer shutterPlayer;
    private View headerView;
    private View captureControls;
    Tooltip tooltip;
    int bufferCount;
    int gestureCount;
    HashMap<String, MediaPlayer> mediaPlayers = new HashMap<>();
    private boolean cameraBusy = false;
    boolean useAltMediaType = false;
    /**
     * True between a started and a stopped preview. isSwitching reports it, and every live camera
     * setter checks it first.
     */
    private boolean previewing = false;
    /**
     * Fills the rotation slot of PictureCapture in takePicture, from where it reaches
     * PictureSaveTask and then FileUtils.decodeScaledBytes.
     */
    private int frameLimit = 2048;
    boolean captureDone = false;
    int droppedCount = 0;
    boolean gestureDetected = false;
    static String[] parameterKeys = {"iso", "iso-speed", "contrast", "sharpness", "saturation"};
    static String[] cachedParameterNames = null;
    static String[] cachedParameterValues = null;
    static HashMap<String, Integer> parameterIndexes = new HashMap<>();
    public File capturedFile;
    private TextView doneButton2;
    /**
     * Facing of the camera to open, from Camera.CameraInfo. The front camera icon flips it between
     * 0 and 1.
     */
    int cameraFacing2 = Camera.CameraInfo.CAMERA_FACING_BACK;
    private View progressView;
    View containerView;
    /**
     * Set once the photo tooltip has shown, so showPhotoTooltip shows it only once.
     */
    boolean recording;
    AnimatorSet animatorSet;
    boolean animationRunning;
    /**
     * Released by stopCamera together with the cached sound players.
     */
    SoundPool shutterSound;
    private SilenceDetector clapFilter;
    int stateCounter = 0;
    int eventCounter = 0;
    public File mediaFile;
    View controlsView;
    /**
     * Sensor orientation of the open camera, read in configureCamera.
     */
    private int cameraOrientation;
    private View optionsView;
    private View autoFocusButton;
    private String whiteBalanceMode;
    private PhotoViewCircle cameraPreview;
    boolean zoomInitialized = false;
    private static final int IMAGE_ASPECT_RATIO_DIVIDEND = 4;
    private static final int IMAGE_ASPECT_RATIO_DIVISOR = 3;
    CountDownTimer mCountDownTimer;
    float mFocusCenterY;
    private int mPreviewLeftOffset;
    private boolean isReleased;
    private EncoderSpecs cameraSpecs;
    private boolean hasExtraControls;
    private boolean hasAudio;
    private boolean isLocked;
    private ProgressBar recordProgress;
    private View extraButton;
    private CamcorderProfile profile;
    /**
     * Start times of accumulators in creation order. An accumulator drains only once its start
     * time heads the list, and release removes the head.
     */
    LinkedList<Long> timestamps = new LinkedList<>();
    private int encoderFailure = 0;
    private int recordPhase = 1;
    /**
     * Passed into the shown-photo pipeline in showPreview; setMaxImageSize changes it.
     */
    private int maxImageSize = 2048;
    int cropCount = 0;
    static int counter = 1;
    CameraTask cameraTask;
    WorkerTask workerTask;
    boolean pictureRequested;
    boolean previewStopped;
    String[] requestedPermissions;
    int[] grantResults;
    PictureCapture pictureCallback;
    boolean takingPicture;
    boolean surfaceReady;
    boolean flashEnabled;
    boolean torchEnabled;
    boolean previewVisible;
    boolean extraWhiteBalanceInitialized;
    private AppCompatImageView qualityIcon;
    private View qualityToolbar;
    private View qualityLow;
    private View qualityMedium;
    private View qualityHigh;
    private View qualityHd;
    private boolean clapDetected;
    private boolean focusInitialized;
    private View whiteBalanceAutoButton;
    private AppCompatImageView focusModeIcon;
    private View focusOnButton;
    private AppCompatImageView clapIconOn;
    private AppCompatImageView clapIconOff;
    private LinearLayout whiteBalanceToolbarLayout;
    private TextView whiteBalanceText;
    FileClickListener trashClickListener;
    /**
     * The result the trash and select icons act on: the file of the last captured or shown media,
     * its preview bitmap, whether the file must be kept (shown, not captured here) and whether it
     * was handed over.
     */
    File capturedResult;
    Bitmap capturedPreview;
    boolean keepCapturedFile;
    boolean capturedFileSaved;
    private int cameraToolbarButtonSize;
    CameraHelper cameraHelper;
    Integer selectedWidth;
    Integer selectedHeight;
    /**
     * Modes that already have a button. Camera-reported modes not in the set each get one in
     * setupExtraWhiteBalanceValues.
     */
    HashSet<String> whiteBalanceOptions = new HashSet<>();
    List<View> whiteBalanceViews = new ArrayList<>();
    boolean firstLaunch = true;
    AtomicInteger pendingCaptures = new AtomicInteger(0);
    private View auxiliaryView;
    Handler handler = new Handler();

    /**
     * Only the Context constructor exists, so layout inflation, which needs a (Context,
     * AttributeSet) constructor, cannot create this view; it is built in code.
     */
    public CustomCameraView(Context context) {
        super(context);
        // Field initializers such as the handlers, lists and timerRunnable have already run at
        // this point, so init can use them.
        init();
    }

    public void setSkipVideoPreview(boolean v) {
        skipVideoPreview = v;
    }

    /**
     * Reports audioEnabled, the clap-to-record switch, and not the hasAudio field that showPreview
     * sets.
     */
    public boolean hasAudio() {
        return audioEnabled;
    }

    public int getOrientationFlag() {
        return orientationFlag;
    }

    /**
     * A locked orientation wins over the current flag, so captures keep the lock's orientation
     * while the device turns.
     */
    public int getOrientationForPreview() {
        Integer lockedOrientation = this.lockedOrientation;
        return (lockedOrientation != null) ? lockedOrientation : orientationFlag;
    }

    public void setOrientationFlag(int orientation) {
        setOrientation(orientation, false);
    }

    public boolean hasOrientationCallback() {
        return lockedOrientation != null;
    }

    /**
     * Rotates the on-screen controls to an orientation: 1 upright, 2 and 4 sideways at +90 and -90
     * degrees. Without immediate the value is remembered in cameraOrientation2 and ignored while
     * recording; immediate, used when a lock is applied, forces the change. While a lock is held,
     * a non-immediate call only hints: the lock icon shakes and the preview-toolbar items turn,
     * but the preview is left alone.
     */
    public void setOrientation(int orientation, boolean immediate) {
        if (!immediate) {
            cameraOrientation2 = orientation;
        }
        if (!isRecording || immediate) {
            // Rotation picks the angle the views turn to, e.g. orientation 2 turns every listed
            // control to 90 degrees.
            float rotation = 0f;
            if (orientation == 2) {
                rotation = 90;
            } else if (orientation == 4) {
                rotation = -90;
            }
            // while the orientation is locked, only the lock hint and the main controls react
            boolean shouldAnimate = hasOrientationCallback() && !immediate;
            // A full change takes the orientation as preferred, so encoder and picture sizes
            // follow it, and resets cameraId so the next configureCamera rebuilds the encoder
            // settings for the new aspect.
            if (!shouldAnimate) {
                preferredOrientation = orientation;
                cameraId = -1;
                mStatusText.setRotation(rotation);
                if (orientation == 2) {
                    // Places the status text along the edge that is at the bottom after the turn.
                    // With orientation 2, mHeight / orientation halves the height, e.g. a 1440 px
                    // frame puts the text 720 px down less half an inset.
                    mStatusText.setTranslationY(mHeight / orientation - insetHalfSpacing);
                    TextView mStatusText = this.mStatusText;
                    mStatusText.setTranslationX(-(mWidth / orientation - mStatusText.getMeasuredHeight()));
                } else if (orientation == 4) {
                    mStatusText.setTranslationY(mHeight / 2 - insetHalfSpacing);
                    TextView mStatusText2 = this.mStatusText;
                    mStatusText2.setTranslationX(mWidth / 2 - mStatusText2.getMeasuredHeight());
                } else {
                    mStatusText.setTranslationY(mHeight - mStatusText.getMeasuredHeight() - toolbarHeight - insetSpacing);
                    mStatusText.setTranslationX(0);
                }
                // After a lock, the red hint appears when the device currently points elsewhere
                // than the lock.
                if (hasOrientationCallback() && immediate && mOrientationListener != null) {
                    if (mOrientationListener.getCurrentOrientation() != lockedOrientation) {
                        lockToggleView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // The device has turned away from the lock: the red unlock hint shows and the lock
                // container shakes and pulses over 800 ms. Turning back to the locked orientation
                // restores the plain lock icon.
                if (preferredOrientation != orientation) {
                    landscapeLockIcon.setVisibility(View.GONE);
                    lockToggleView.setVisibility(View.VISIBLE);
                    if (zoomAnimator != null && zoomAnimator.isRunning()) {
                        zoomAnimator.cancel();
                    }

                    zoomAnimator = new AnimatorSet();
                    zoomAnimator.setDuration(800);
                    zoomAnimator.playTogether(
                            ViewAnimations.shake(orientationLockContainer),
                            ObjectAnimator.ofFloat(orientationLockContainer, View.SCALE_X, 1.0f, 1.3f, 1.0f),
                            ObjectAnimator.ofFloat(orientationLockContainer, View.SCALE_Y, 1.0f, 1.3f, 1.0f));

                    zoomAnimator.start();
                } else {
                    landscapeLockIcon.setVisibility(View.VISIBLE);
                    lockToggleView.setVisibility(View.GONE);
                }
            }

            boolean isRotated = isLandscapeOrientation(orientation);
            boolean isCameraVisible = true;
            if (imageView.getVisibility() != View.VISIBLE) {
                isCameraVisible = false;
            }
            // Done once per view: pivots are set to each text's centre so the rotation below turns
            // the mask texts in place.
            if (!layoutMeasured) {
                layoutMeasured = true;
                overlayMaskDeleteText.measure(0, 0);
                overlayMaskText.measure(0, 0);
                overlayMaskDeleteText.setPivotX(overlayMaskDeleteText.getWidth() / 2);
                overlayMaskDeleteText.setPivotY(overlayMaskDeleteText.getHeight() / 2);
                overlayMaskText.setPivotX(overlayMaskText.getWidth() / 2);
                overlayMaskText.setPivotY(overlayMaskText.getHeight() / 2);
            }

            // Sideways the mask texts sit at the right edge, mWidth less half an inset; upright
            // they sit half an inset from the top.
            float textX = 0;
            float textY = 0;
            if (isRotated) {
                textX = mWidth - insetHalfSpacing;
            } else {
                textY = insetHalfSpacing;
            }

            if (!shouldAnimate) {
                // set the mask text views
                overlayMaskDeleteText.setRotation(rotation);
                overlayMaskDeleteText.setX(textX);
                overlayMaskDeleteText.setY(textY);
                overlayMaskText.setRotation(rotation);
                overlayMaskText.setX(textX);
                overlayMaskText.setY(textY);
            }

            // The previous rotation is cancelled, so a quick second turn starts from the angles
            // the views reached.
            if (rotationAnimator != null) {
                rotationAnimator.cancel();
            }
            rotationAnimator = new AnimatorSet();
            rotationAnimator.setDuration(200);
            rotationAnimator.setInterpolator(ViewAnimations.decelerateInterpolator);

            int rotatedWidth = getCameraContainerWidth();
            int rotatedHeight = getCameraContainerHeight();

            // Sideways, the mask and the image scale by the preview's height over width, e.g. a
            // 1080 x 1440 texture gives 1.333, so the turned image still fills the frame.
            float scale = 1;
            float scaleY = 1;
            if (isRotated) {
                scale = (float) rotatedHeight / rotatedWidth;
                scaleY = scale;
            }

            // The controls bar, the done button and, with exposure on, the adjust icon turn even
            // while a lock is held.
            List<Animator> animListPre = new ArrayList<>(Arrays.asList(
                    ObjectAnimator.ofFloat(controlsBar, View.ROTATION, controlsBar.getRotation(), rotation),
                    ObjectAnimator.ofFloat(doneButton, View.ROTATION, doneButton.getRotation(), rotation)
            ));
            if (exposureVisible) {
                animListPre.add(ObjectAnimator.ofFloat(adjustIcon, View.ROTATION, adjustIcon.getRotation(), rotation));
            }

            // Under a lock only the preview-toolbar list animates; on a full change the whole set
            // of capture controls joins it.
            List<Animator> animList = shouldAnimate ? animListPre : new ArrayList<>(Arrays.asList(
                    ObjectAnimator.ofFloat(recordSquareView, View.ROTATION, recordSquareView.getRotation(), rotation),
                    ObjectAnimator.ofFloat(closeIcon, View.ROTATION, closeIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(elapsedTimeText, View.ROTATION, elapsedTimeText.getRotation(), rotation),
                    ObjectAnimator.ofFloat(mSettingsButton, View.ROTATION, mSettingsButton.getRotation(), rotation),
                    ObjectAnimator.ofFloat(landscapeLockIcon, View.ROTATION, landscapeLockIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(lockToggleView, View.ROTATION, landscapeLockIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(cameraMaskView, View.ROTATION, cameraMaskView.getRotation(), rotation),
                    ObjectAnimator.ofFloat(cameraMaskView, View.SCALE_X, cameraMaskView.getScaleX(), scale),
                    ObjectAnimator.ofFloat(cameraMaskView, View.SCALE_Y, cameraMaskView.getScaleY(), scaleY),
                    ObjectAnimator.ofFloat(previewIcon, View.ROTATION, previewIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(zoomContainer, View.ROTATION, zoomContainer.getRotation(), rotation),
                    ObjectAnimator.ofFloat(queueHintView, View.ROTATION, queueHintView.getRotation(), rotation),
                    ObjectAnimator.ofFloat(recordButtonRing, View.ROTATION, recordButtonRing.getRotation(), rotation),
                    ObjectAnimator.ofFloat(bottomContainer, View.ROTATION, bottomContainer.getRotation(), rotation),
                    ObjectAnimator.ofFloat(bottomToolbar, View.ROTATION, bottomToolbar.getRotation(), rotation),
                    ObjectAnimator.ofFloat(overlayView2, View.ROTATION, overlayView2.getRotation(), rotation),
                    ObjectAnimator.ofFloat(sceneModeIconContainer, View.ROTATION, sceneModeIconContainer.getRotation(), rotation),
                    ObjectAnimator.ofFloat(exposureLockIcon, View.ROTATION, exposureLockIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(flashButton, View.ROTATION, flashButton.getRotation(), rotation)
            ));
            // Extra rotating views and the flash buttons turn only on a full change, and the flash
            // buttons only when the device has a flash.
            if (!shouldAnimate) {
                if (extraRotatingViews.size() > 0) {
                    for (View v : extraRotatingViews) {
                        animList.add(ObjectAnimator.ofFloat(v, View.ROTATION, v.getRotation(), rotation));
                    }
                }

                // An immediate change leaves the preview-toolbar items out; they follow on the
                // next non-immediate call.
                if (!immediate) {
                    animList.addAll(animListPre);
                }

                if (hasFlash) {
                    animList.add(ObjectAnimator.ofFloat(flashIcon, View.ROTATION, flashIcon.getRotation(), rotation));

                    animList.add(ObjectAnimator.ofFloat(flashAutoButton, View.ROTATION, flashAutoButton.getRotation(), rotation));

                    animList.add(ObjectAnimator.ofFloat(flashOffButton, View.ROTATION, flashOffButton.getRotation(), rotation));

                    animList.add(ObjectAnimator.ofFloat(flashOnButton, View.ROTATION, flashOnButton.getRotation(), rotation));
                }
            }

            // The image follows only on non-immediate changes: animated while it is visible, set
            // directly otherwise so it is already turned when it appears.
            if (!immediate) {
                if (isCameraVisible) {
                    animList.add(ObjectAnimator.ofFloat(imageView, View.ROTATION, imageView.getRotation(), rotation));

                    animList.add(ObjectAnimator.ofFloat(imageView, View.SCALE_X, imageView.getScaleX(), scale));
                    animList.add(ObjectAnimator.ofFloat(imageView, View.SCALE_Y, imageView.getScaleY(), scaleY));

                } else {
                    imageView.setScaleX(scale);
                    imageView.setScaleY(scaleY);
                    imageView.setRotation(rotation);

                    controlsBar.setRotation(rotation);
                    doneButton.setRotation(rotation);

                    if (exposureVisible) {
                        adjustIcon.setRotation(rotation);
                    }
                }
            }

            // Under a lock the animator runs only while the image is visible. applyQueueTransform
            // fits any looping video to the new orientation.
            if (!shouldAnimate || isCameraVisible) {
                rotationAnimator.playTogether(animList);
                rotationAnimator.start();
                applyQueueTransform();
            }

            // Recomputes cameraRotation for the new orientation, 0 sideways or the display
            // orientation upright.
            if (!shouldAnimate) {
                updatePreviewRotation();
            }

            // On a full change with the preview running, the camera is reconfigured only when
            // needsPreviewRestart finds a different size; any recording stops either way.
            if (!shouldAnimate && isSwitching()) {
                if (needsPreviewRestart()) {
                    cameraId = -1;
                    pausePlayback();
                    prepareCamera();
                    stopQueue();
                }
                stopRecording();
            }
        }
    }

    /**
     * Decides whether an orientation change needs the camera reconfigured: true when no preview
     * size was chosen yet, false while the preview is stopped, otherwise true unless both the
     * preview size chooseSize now picks and the encoder output size match the current ones.
     */
    private boolean needsPreviewRestart() {
        if (previewSize == null) {
            return true;
        }
        boolean isSwitching = isSwitching();
        if (isSwitching) {
            Camera.Size preSize = previewSize;
            final Camera.Parameters cameraParams = getCameraParameters();

            // don't restart if has same settings
            final int width = getCameraContainerWidth();
            final int height = getCameraContainerHeight();
            // Long side over short side, rounded to two digits, e.g. 1080 x 1440 gives 1.33.
            float targetRatio = width > height ? (float) width / height : (float) height / width;
            final float ratio = AppTextUtils.roundToDigits(targetRatio, 2);
            Camera.Size nextSize = chooseSize(cameraParams.getSupportedPreviewSizes(), ratio, AppConstants.defaultWidth);

            // Built from the current preview size with the new sideways flag, so only the
            // orientation-dependent output size is compared.
            final EncoderSpecs outSpecs = EncoderSpecs.createSpecs(cameraParams, previewSize.width, previewSize.height, cameraRotation, isSidewaysOrientation());
            outSpecs.setQuality(videoQuality);
            if (nextSize.width == preSize.width && nextSize.height == preSize.height && cameraSettings != null && ViewUtils.isSameSize(cameraSettings.outSize, outSpecs.outSize)) {
                isSwitching = false;
            }
        }
        return isSwitching;
    }

    public boolean isRotatedOrientation() {
        int rotation = getOrientationForPreview();
        return rotation == 2 || rotation == 4;
    }

    public boolean isSidewaysOrientation() {
        int rotation = preferredOrientation;
        return rotation == 2 || rotation == 4;
    }

    /**
     * Shows the selected or the unselected camera icon and enables or disables both. Each part
     * changes only when it differs from the cached isEnabled and enabledState, and nothing changes
     * while hideDoneButton is set.
     */
    public void setModeSwitchState(boolean showImage, boolean enable) {
        if (hideDoneButton) return;
        if (isEnabled != showImage) {
            if (showImage) {
                cameraIcon.setVisibility(VISIBLE);
                cameraIconUnselected.setVisibility(INVISIBLE);
            } else {
                cameraIcon.setVisibility(INVISIBLE);
                cameraIconUnselected.setVisibility(VISIBLE);
            }
            isEnabled = showImage;
        }

        if (enabledState != enable) {
            cameraIcon.setEnabled(enable);
            cameraIconUnselected.setEnabled(enable);
            enabledState = enable;
        }
    }

    private void hideRecordControls() {
        showRecordControls(false);
    }

    /**
     * Returns the record button to its idle look. With recording locked it only marks capturing
     * and hides both overlays. Otherwise it acts when forced or when a capture or a countdown is
     * running, and isCapturing then takes isRecordingLocked, which is false in that branch.
     */
    private void showRecordControls(boolean isUnlocked) {
        if (isRecordingLocked) {
            isCapturing = true;
            cameraOverlayView.setVisibility(GONE);
            overlayView.setVisibility(GONE);
        } else if (isUnlocked || this.isCapturing || clapPaused) {
            isCapturing = isRecordingLocked;
            recordProgressBar.setVisibility(GONE);
            // Posted, so the text is cleared after messages already queued on the UI thread.
            countdownText.post(() -> clearTimerText());
            cameraOverlayView.setTranslationX(0);
            cameraOverlayView.setAlpha(1f);
            cameraOverlayView.setVisibility(VISIBLE);
            setViewInteractive(cameraOverlayView, true);
            overlayView.setAlpha(0f);
            overlayView.setScaleX(0.4f);
            overlayView.setScaleY(0.4f);
            overlayView.setVisibility(View.GONE);
            captureHintView.setVisibility(VISIBLE);
            recordSquareView.setBackgroundResource(R.drawable.record_circle_background);
        }
    }

    private void clearTimerText() {
        countdownText.setText("");
    }

    /**
     * Swaps the idle start overlay for the stop overlay or back. It does nothing when the state
     * already matches.
     */
    private void setRecordingState(boolean show) {
        if (show == isCapturing) return;

        isCapturing = show;
        if (show) {
            overlayView.setVisibility(VISIBLE);
            overlayView.setAlpha(1f);
            overlayView.setScaleX(0.9f);
            overlayView.setScaleY(0.9f);
            cameraOverlayView.setVisibility(GONE);
            setViewInteractive(cameraOverlayView, false);
        } else {
            overlayView.setVisibility(GONE);
            cameraOverlayView.setVisibility(VISIBLE);
            setViewInteractive(cameraOverlayView, true);
        }
    }

    /**
     * The hidden start overlay is made unclickable and unfocusable so it cannot catch touches
     * meant for the capture area.
     */
    void setViewInteractive(View view, boolean visible) {
        view.setClickable(visible);
        view.setFocusable(visible);
    }

    /**
     * Builds the whole view: inflates the layout, sizes the 4:3 preview frame from the screen
     * width, finds and aliases views, wires listeners and restores saved settings from
     * SessionManager. Everything after the sizes runs in one try, so a failure part way leaves
     * later views unset and is only logged.
     */
    private void init() {
        inflate(getContext(), R.layout.view_custom_camera_view, this);
        mPreviewTopOffset = ViewUtils.getToolbarTotalHeight(getContext());
        insetSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        insetHalfSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        imageAdjustEnabled = DeviceUtils.isSupported(getContext());
        cameraComponentsColor = ResourceUtils.getColor(R.color.camera_components_color);
        linkColor = ResourceUtils.getColor(R.color.link_blue);

        mStatusText = (TextView) findViewById(R.id.toaster_text_view);
        // The status text is measured in the first layout and then hidden; setOrientation later
        // uses its measured height to place it.
        mStatusText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewUtils.removeGlobalLayoutListener(mStatusText, this);
                mStatusText.setVisibility(View.GONE);
            }
        });

        // The countdown length in milliseconds, restored from the last session.
        aspectRatioMode = SessionManager.getInstance().getCountdownTimer();
        cameraMaskView = (CameraMaskView) findViewById(R.id.camera_mask_view);
        maskColor = ResourceUtils.getColor(R.color.transparent_black_80);

        videoQuality = SessionManager.getInstance().getCameraQuality();
        try {
            String cameraFlash = SessionManager.getInstance().getFlashDefault();
            if (!TextUtils.isEmpty(cameraFlash)) {
                flashMode = cameraFlash;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        DisplayMetrics displayMetrics = ScreenUtils.getDisplayMetrics(getContext());
        mWidth = displayMetrics.widthPixels;
        // The preview frame is 4:3 portrait, e.g. a 1080 px wide screen gives 1440 px.
        mHeight = Math.round(mWidth * (4f / 3));
        previewOffset = ViewUtils.getPreviewOffset(getContext(), mHeight);

        bottomMaskView = findViewById(R.id.bottom_mask_view);

        // The bottom mask fills what is left below the frame: screen height less frame, status bar
        // and top offset, e.g. 2340 - 1440 - 80 - 150 = 670 px.
        bottomMaskView.getLayoutParams().height = displayMetrics.heightPixels - mHeight
                - ScreenUtils.getStatusBarHeight(getContext()) - mPreviewTopOffset;
        topToolbar = findViewById(R.id.top_toolbar);

        // previewLayoutParams is the full portrait frame at the top; centerLayoutParams is a
        // landscape 4:3 area centred in it, e.g. 1080 x 810, used for the filter view.
        previewLayoutParams = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP);
        centerLayoutParams = new FrameLayout.LayoutParams(mWidth, Math.round(mWidth / (4f / 3)),
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        if (mPreviewTopOffset > 0) {
            previewLayoutParams.topMargin = mPreviewTopOffset;
            centerLayoutParams.topMargin = mPreviewTopOffset;
        }

        try {
            // prepareShutterSound runs on its own thread, in parallel with the view lookups and
            // listener setup that follow.
            new Thread(() -> prepareShutterSound()).start();

            dummyTouchContainer = findViewById(R.id.dummy_touch_container);

            recordSquareView = findViewById(R.id.camera_icon_start_record);
            startRecordContainer = findViewById(R.id.camera_icon_start_record_container);
            roundRecIcon = findViewById(R.id.camera_icon_round_rec);
            startRecordText = (TextView) findViewById(R.id.camera_icon_start_record_text);
            recordProgressBar = (ProgressBar) findViewById(R.id.camera_icon_start_record_progress);
            stopRecordContainer = findViewById(R.id.camera_icon_stop_record_container);
            stopRecordContainer.setAlpha(0);
            stopRecordContainer.setScaleX(.3f);
            stopRecordContainer.setScaleY(.3f);
            stopRecordContainer.setClickable(true);
            // The stop overlay sits over the capture area, so its touches are forwarded to the
            // capture gesture handler and a release over it still ends the recording.
            stopRecordContainer.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return dummyTouchContainer.dispatchTouchEvent(event);
                }
            });
            int margin = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
            int squareSize = ResourceUtils.getDimensionPixelSize(R.dimen.camera_button_size) / 2;
            int roundSize = ResourceUtils.getDimensionPixelSize(R.dimen.camera_button_size_half) / 2;
            startRecordOffset = -(margin + squareSize + roundSize);
            // A tap on the record button starts the countdown, and a long press opens the
            // countdown length dialog.
            recordSquareView.setOnClickListener(v -> {
                onTimerButtonClicked(v);
            });
            recordSquareView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCountdownDialog();
                    return true;
                }
            });

            overlayLoadingView = findViewById(R.id.overlay_loading_view);
            // Inflated without a parent; addOverlay and removeOverlay attach and detach it.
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
            videoProgressBar.setMax(5000);
            selectIconText = (TextView) findViewById(R.id.select_icon_inside);
            selectIcon = findViewById(R.id.select_icon);
            closeIcon = findViewById(R.id.close_icon);
            // Close cancels a pending countdown before the callback is told.
            closeIcon.setOnTouchListener(new AlphaDimmingView(closeIcon) {
                @Override
                public void onTap() {
                    cancelCountdownWithToolbar();
                    if (captureCallback != null)
                        captureCallback.onClose();
                }
            });
            // The preview view is created in code. Once it is attached, its surface callbacks on
            // this view open and configure the camera.
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(this);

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
            if (previewOffset > 0) {
                int cameraIconSize = ResourceUtils.getDimensionPixelSize(R.dimen.camera_button_size_md);
                cameraIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, cameraIconSize);
                cameraIconUnselected.setTextSize(TypedValue.COMPLEX_UNIT_PX, cameraIconSize);
            }

            setModeSwitchState(true, true);
            // These calls only alias and wire views found above, so they must run after the
            // lookups; fields such as controlsBar, doneButton and overlayView are null before
            // them.
            initRecordControls();
            initPreviewControls();
            initEditorControls();

            // The focus ring view is added last, so it draws above the preview and the controls.
            focusView = new FocusView(getContext());
            addView(focusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            cameraPreview = new PhotoViewCircle(getContext());
            addView(cameraPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            if (gpuImageEnabled) {
                try {
                    gpuImageView = new GPUImageView(getContext());
                } catch (Throwable throwable) {
                    ErrorLogger.log(throwable);
                    gpuImageView = null;
                    gpuImageEnabled = false;
                }
            }

            if (!imageAdjustEnabled) {
                adjustIcon.setVisibility(View.GONE);
            }

            // Without a flash the icon is hidden and no flash buttons are wired; later code checks
            // hasFlash before touching them.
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
            // Flips cameraFacing2 between back and front, resets cameraId so the encoder settings
            // are rebuilt, and marks the preview as running so stopCamera stops it before
            // releasing. restartCaptureSession re-adds the texture view when it removed it, and
            // the new surface opens the other camera.
            frontCameraIcon.setOnTouchListener(new AlphaDimmingView(frontCameraIcon) {
                @Override
                public void onTap() {
                    cameraId = -1;
                    if (cameraFacing2 == 0)
                        cameraFacing2 = 1;
                    else
                        cameraFacing2 = 0;
                    setSwitching(true);
                    stopCamera();
                    restartCaptureSession();
                }
            });
            frontCameraEnabled = SharedObjects.CameraSupport.isFrontCameraEnabled();
            // Hidden with one camera or when the front camera is turned off.
            if (Camera.getNumberOfCameras() <= 1 || !frontCameraEnabled) {
                frontCameraIcon.setVisibility(View.GONE);
            }

            // Each toolbar gets half the frame height that the landscape capture area leaves:
            // width 1080, height 1440, offset 0 gives (1440 - 810) / 2 = 315 px. bottomOffset is
            // where the bottom toolbar starts, 1440 - 315 plus the top offset.
            int captureHeight = Math.round(mWidth / (4f / 3));
            toolbarHeight = (mHeight - previewOffset - captureHeight) / 2;
            bottomOffset = (mHeight - previewOffset) - toolbarHeight + mPreviewTopOffset;

            overlayContainer = (FrameLayout) findViewById(R.id.overlay_mask_view);
            // From SDK 19 the overlay gets its own copy of the layout params; older versions share
            // the object.
            if (AndroidVersions.isSdkAtLeast(19)) {
                overlayContainer.setLayoutParams(new FrameLayout.LayoutParams(previewLayoutParams));
            } else {
                overlayContainer.setLayoutParams(previewLayoutParams);
            }
            overlayMaskRed = findViewById(R.id.overlay_mask_red);
            overlayMaskText = (TextView) findViewById(R.id.overlay_mask_view_text_view);
            overlayMaskDeleteText = (TextView) findViewById(R.id.overlay_mask_view_text_view_delete);

            cameraIconBounds = new Rect();
            // Central capture gesture handler. A down on the camera icon arms a 600 ms hold that
            // starts recording, and an earlier release takes a picture. While recording, moving
            // off the icon switches to the delete labels; releasing off it discards the video and
            // releasing on it keeps it. Cancel or outside events discard an unlocked recording.
            dummyTouchContainer.setOnTouchListener(new OnTouchListener() {
                long touchDownTime;
                // Last move state: 1 while inside the camera icon, 2 while outside it, 500 when reset
                int lastMoveState;
                Handler handler = new Handler();
                Runnable startRecordingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startRecordingFlow(true);
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (touchDisabled) {
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The icon's rectangle is taken once on the first down and reused
                        // afterwards.
                        if (!boundsCached) {
                            cameraIcon.getGlobalVisibleRect(cameraIconBounds);
                            boundsCached = true;
                        }
                        if (!isRecording && isEventInRect(cameraIconBounds, event)) {
                            touchDownTime = System.currentTimeMillis();
                            cameraIconPressed = true;
                            setModeSwitchState(false, true);
                            if (longPressEnabled && !photoOnlyMode) {
                                // Stops parent views from intercepting the hold while the
                                // long-press timer runs.
                                handler.postDelayed(startRecordingRunnable, 600L);
                                requestDisallowInterceptTouchEvent(true);
                            }
                        } else {
                            // A down outside the icon is not consumed, unless a locked recording
                            // is running and the down lands on the icon, which ends the recording.
                            if (!recordingLocked || !isRecording || !isEventInRect(cameraIconBounds, event)) {
                                return false;
                            }
                            finishVideoRecording();
                        }
                    } else if (event.getAction() != MotionEvent.ACTION_OUTSIDE
                            && event.getAction() != MotionEvent.ACTION_CANCEL) {
                        // lastMoveState stops repeated label updates while the finger stays on one
                        // side of the icon.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (isRecording && !recordingLocked) {
                                if (isEventInRect(cameraIconBounds, event)) {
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
                    // Reached for down, up and cancel but not for move, which returned above, so
                    // the first move of each gesture refreshes the labels.
                    lastMoveState = 500;
                    return true;
                }
            });

            // Attaching the texture view leads to its surface callback, which opens the camera.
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
            // The saved compensation and slider position; a null compensation means exposure is
            // free.
            exposureCompensation = SessionManager.getInstance().getCameraExposure();
            exposureLevel = SessionManager.getInstance().getCameraExposureSlider();
            exposureMarkerContainer = findViewById(R.id.exposure_marker_container);
            int exposureMarkerContainerWidth = exposureMarkerContainer.getLayoutParams().width;
            int exposureMarkerContainerHeight = exposureMarkerContainer.getLayoutParams().height;
            // Pivot on the right edge at half height, so the marker scales toward the slider side.
            exposureMarkerContainer.setPivotY(exposureMarkerContainerHeight / 2);
            exposureMarkerContainer.setPivotX(exposureMarkerContainerWidth);
            exposureMarkerContainer.setVisibility(View.GONE);
            exposureLabel = (TextView) findViewById(R.id.exposure_marker_container_text_view);
            exposureSliderContainer = findViewById(R.id.exposure_slider_container);
            cameraView = exposureSliderContainer;
            // The slider starts visible only when a saved compensation exists.
            if (exposureCompensation == null) {
                hideExposureSlider(false);
            } else {
                showExposureSlider(false);
            }
            exposureLockIcon = (IconTextView) findViewById(R.id.exposure_lock_icon);
            exposureLockTouchArea = findViewById(R.id.exposure_lock_icon_touch_area);
            // Toggles the saved exposure. With none saved, it saves the compensation held, or 0 at
            // the midpoint when none is held, and shows the locked icon; with one saved, it clears
            // it and returns the camera to 0.
            exposureLockTouchArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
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
                    // Values apply only once both exposure bounds are known, mapped through
                    // exposureFromProgress.
                    if (minExposure != null && maxExposure != null) {
                        int exposure = exposureFromProgress(value);
                        exposureLevel = value;
                        exposureCompensation = exposure;
                        setExposureCompensation(exposure);
                    }
                }

                @Override
                public void onPositionChanged(int y) {
                    // Keeps the marker's centre on the thumb: lock icon height plus thumb y, less
                    // half the marker height.
                    int translationY = exposureLockIconHeight + y - exposureMarkerContainerHeight / 2;
                    exposureMarkerContainer.setTranslationY(translationY);
                }
            });
            exposureSliderWidth = exposureSliderContainer.getLayoutParams().width;
            // The slider spans the frame between both toolbars, e.g. 2 * (720 - (315 + 24 + 96)) =
            // 570 px.
            int sliderMargin = toolbarHeight + insetSpacing + exposureLockIconHeight;
            int sliderHeight = ((mHeight / 2) - sliderMargin) * 2;
            exposureSlider.getLayoutParams().height = sliderHeight;
            float exposureY = (toolbarHeight + insetSpacing) + mPreviewTopOffset;
            exposureSliderContainer.setY(exposureY);
            toolbarsContainer.getLayoutParams().height = toolbarHeight;
            cameraToolbar.getLayoutParams().height = toolbarHeight;
            // Posted rather than called directly, so the toolbar is placed after the pending
            // layout pass.
            cameraToolbar.post(() -> resetLockedStatusY());

            // The camera toolbar is shown after its first layout.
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
            // The unlock icon serves as mSettingsButton, the lock icon as both mSettingsLockPanel
            // and landscapeLockIcon, and the red unlock icon as the lockToggleView hint.
            mSettingsButton = orientationUnlockIcon;
            mSettingsLockPanel = orientationLockIcon;
            lockToggleView = orientationUnlockIconRed;
            landscapeLockIcon = orientationLockIcon;

            // Restores the lock, which posts the matching orientation change.
            setLockedOrientation(SessionManager.getInstance().getLockedOrientation());
            orientationLockContainer.setOnClickListener(v -> onLockButtonClicked(v));

            // May be null, in which case configureCamera keeps the camera's current zoom.
            savedZoom = SessionManager.getInstance().getCameraSetting("zoom");

            zoomContainer = findViewById(R.id.zoom_container);
            zoomIcon = (AppCompatImageView) findViewById(R.id.zoom_icon);
            zoomLabel = (TextView) findViewById(R.id.zoom_text_view);
            mZoomIcon = zoomIcon;
            mZoomLabel = zoomLabel;
            // The zoom button sits one inset above the bottom toolbar.
            zoomContainer.setY(bottomOffset - insetSpacing - zoomContainer.getLayoutParams().height);
            zoomContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap advances the zoom by zoomStep and wraps to 0 once the index reaches
                    // maxZoom2, so maxZoom2 itself is never selected here. The chosen index is saved
                    // for the next session.
                    zoomIndex = zoomIndex + zoomStep;
                    if (zoomIndex >= maxZoom2) {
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
            sceneModeIconContainer.setOnClickListener(v -> showSceneModeToolbar());
            sceneModeLabel = (TextView) findViewById(R.id.scene_mode_icon_text_view);
            sceneModeToolbar = findViewById(R.id.scene_mode_toolbar);
            sceneModeToolbarLayout = (LinearLayout) findViewById(R.id.scene_mode_toolbar_linear_layout);
            setupSceneModes();

            // These must come before setOrientationFlag: several views the rotation animates, such
            // as queueHintView, bottomContainer and overlayView2, are white balance and focus
            // buttons these calls look up.
            initToolbarButtons();
            initPreviewOverlays();
            setupOptionsButton();
            setOrientationFlag(orientationFlag);

            levelView = (LevelView) findViewById(R.id.level_view);
            findViewById(R.id.level_view_container).setTranslationX(1);

        } catch (Throwable throwable) {
            // Any failure while building the view is wrapped and logged, so construction itself
            // does not throw.
            ErrorLogger.log(new ShouldNeverHappenException("Error creating CustomCameraView object", throwable));
        }
    }

    /**
     * Runs on its own thread from init. The player is kept for release to stop and free, and an
     * IOException is only logged.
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

    private void onTimerButtonClicked(View v)
    {
        startCountdownRecording();
    }

    private void onToolbarActionClicked(View v)
    {
        showOptionsDialog(v);
    }

    /**
     * Moves the given view to the bottom offset.
     * @param view the view to move
     */
    private void alignViewToToolbar(View view) {
        view.setY(bottomOffset);
    }

    /**
     * Puts the camera toolbar at bottomOffset; init posts this call rather than making it
     * directly.
     */
    private void resetLockedStatusY() {
        cameraToolbar.setY(bottomOffset);
    }

    /**
     * Toggles the orientation lock. Unlocking returns to following the device; locking pins
     * preferredOrientation and shows a localized message for 2 s.
     */
    private void onLockButtonClicked(View ignore)
    {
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

    /**
     * At index 0 the icon loses its tint and the label hides. Otherwise the label shows the factor
     * between 1x and maxZoom, e.g. zoom 12 of maxZoom2 30 with maxZoom 2.4 gives 12/30 * 1.4 + 1 =
     * 1.56, shown as 1.6x.
     */
    private void setupZoomControls(int zoom)
    {
        if (zoom == 0)
        {
            ImageViewCompat.setImageTintList(mZoomIcon, null);
            if (mZoomLabel.getVisibility() != INVISIBLE) {
                mZoomLabel.setVisibility(INVISIBLE);
            }
            // At 1x the zoom control may hide itself after autoHideDelay.
            if (exposureLocked) {
                scheduleAutoHide();
            }
        } else {
            ImageViewCompat.setImageTintList(mZoomIcon, ColorStateList.valueOf(displayWidth));

            float maxZoom = this.maxZoom;

            if (maxZoom > 0.0f && zoom > 0) {
                final float value = ((zoom / (float) maxZoom2 * (maxZoom - 1)) + 1.0f);
                String zoomText = String.format("%.1fx", value);
                mZoomLabel.setText(zoomText);
                if (mZoomLabel.getVisibility() != VISIBLE) {
                    mZoomLabel.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Saves the lock, where SCREEN_ORIENTATION_UNSPECIFIED means unlocked. Locking posts an
     * immediate setOrientation, so the controls jump to the lock even mid-recording; unlocking
     * posts applyOrientationFlag to follow the device again.
     */
    private void setLockedOrientation(int orientation)
    {
        SessionManager.getInstance().setLockedOrientation(orientation);

        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            lockedOrientation = orientation;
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
        // mDisplayRotation is passed here as the orientation flag; finishCapture reads the same
        // field as the capture kind.
        setOrientationFlag(mDisplayRotation);
    }

    /**
     * Maps the slider's 0 to 1 onto a compensation index with 0.5 neutral. Below the midpoint it
     * scales the minimum, above it the maximum: maximum 12 at 0.75 gives |1 - 1.5| * 12 = 6;
     * minimum -12 at 0.25 gives |1 - 0.5| * -12 = -6.
     */
    private int exposureFromProgress(float progress)
    {
        float exposureValue = 0.0f;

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

    /**
     * The camera goes to 0 first, then the held value is cleared and the slider animates back to
     * the centre.
     */
    private void resetExposure()
    {
        setExposureCompensation(0);
        exposureCompensation = null;
        exposureLevel = 0.5f;

        exposureSlider.setMarkerColor(null);
        exposureSlider.setValueAnimated(exposureLevel);
        exposureLabel.setText("+0.0");
    }

    /**
     * Posted 1 s after each preview start, so a held compensation returns after the camera
     * reopens; with null the camera goes back to 0.
     */
    private void reapplyExposure()
    {
        setExposureCompensation(exposureCompensation);
    }

    /**
     * Touches the camera only while the preview runs. A non-zero value also locks auto exposure
     * where supported and labels the EV, e.g. index 6 with step 0.1667 shows +1.0; null or 0
     * unlocks auto exposure and shows +0.0.
     */
    private void setExposureCompensation(Integer exposure)
    {
        if (camera != null) {
            boolean switching = isSwitching();

            if (!switching) {
                return;
            }

            Camera.Parameters params = getCameraParameters();

            if (exposure != null && exposure != 0) {

                if (params.isAutoExposureLockSupported()) {
                    params.setAutoExposureLock(true);
                }

                params.setExposureCompensation(exposure);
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

    /**
     * The locked state uses the accent color and a closed lock glyph. The unlocked state uses
     * white, fetched once into defaultColor.
     */
    private void setupExposureCameraIcon(boolean animateColor) {
        if (animateColor) {
            exposureLockIcon.setTextColor(displayWidth);
            exposureLockIcon.setText("fa-lock");
        } else {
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

    /**
     * Builds the 3, 8 and 15 second choices on first use; the dialog needs a host activity.
     */
    private void showCountdownDialog()
    {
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
        // The choice index matches the labels, e.g. the second entry stores 8000 ms, and the value
        // is saved for later sessions.
        aspectRatioMode = countdownDurations[selection];
        SessionManager.getInstance().setCountdownTimer(aspectRatioMode);
    }

    /**
     * Counts down, then records. Only with long press on and recording unlocked, and never while
     * recording. A call during a running countdown cancels it: clapPaused is true then, so the
     * method restores the overlay and returns.
     */
    private void startCountdownRecording() {
        boolean shutterSoundEnabled = isShutterSoundEnabled();
        if (!shutterSoundEnabled) {
            return;
        }

        if (isRecording) {
            return;
        }

        // Hides the toolbar and stops clap listening first; cancelCountdown undoes both when it
        // finds a running countdown.
        prepareForCountdown();

        if (!mCameraIconBoundsCached) {
            mCameraIcon.getGlobalVisibleRect(cameraIconBounds);
            mCameraIconBoundsCached = true;
        }

        // remember the state before cancelling, which resets it
        boolean wasPaused = clapPaused;

        cancelCountdown(wasPaused);

        if (wasPaused) {
            setCountdownOverlayAlpha(1.0f);
            return;
        }

        setCountdownOverlayAlpha(0.0f);
        captureHintView.setVisibility(View.GONE);
        recordSquareView.setBackgroundResource(R.drawable.record_square_background);
        recordProgressBar.setVisibility(VISIBLE);
        recordProgressBar.setProgress(100);

        // Runs aspectRatioMode milliseconds and ticks every 50 ms, so both the digit and the ring
        // update smoothly.
        countdownTimer = new CountDownTimer(aspectRatioMode, 50L) {
            int last = -1;

            @Override
            public void onTick(long millisUntilFinished) {
                // The digit is the whole seconds left plus one, e.g. 2400 ms left shows 3. The
                // ring shows the percent elapsed, e.g. 1200 ms left of 3000 gives 100 - 40 = 60.
                int seconds = (int) Math.floor(millisUntilFinished / 1000);
                int countdownProgressComplete = 100 - Math.round((float) millisUntilFinished / aspectRatioMode * 100f);

                if (AndroidVersions.nougatOrLater) {
                    recordProgressBar.setProgress(countdownProgressComplete, true);
                } else {
                    recordProgressBar.setProgress(countdownProgressComplete);
                }

                // A beep and the pop animation run only when the digit changes.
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
                countdownTimer = null;
                playStartBeep();

                // Recording starts 300 ms after the start beep; clapPaused stays true until then,
                // so claps are still ignored.
                postDelayed(() -> finishCountdown(), 300);
            }

            private void finishCountdown() {
                startRecordingFlow(true);
                clapPaused = false;
            }
        };

        // Marks the countdown as running for the next tap, for cancelCountdown and for the clap
        // processor.
        clapPaused = true;

        playCountingBeep();

        countdownTimer.start();
    }

    final void cancelCountdownWithToolbar() {
        cancelCountdown(true);
    }

    /**
     * Does nothing unless a countdown runs. It then stops it, restores the idle record button and,
     * when asked, the toolbar icons, and restarts clap listening.
     */
    private void cancelCountdown(boolean showToolbar) {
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

    /**
     * Raw screen coordinates are compared with the icon's global visible rectangle.
     */
    private static boolean isEventInRect(Rect cameraIconBounds, MotionEvent event) {
        return cameraIconBounds.contains((int)event.getRawX(), (int)event.getRawY());
    }

    /**
     * Drops a recording in progress: resets the overlays and the button, stops recording and
     * deletes the output. On the encoder path the accumulator is stopped on a new thread, which
     * deletes the file afterwards.
     */
    private void discardVideoPreview()
    {
        overlayContainer.setVisibility(View.GONE);

        setModeSwitchState(true, true);

        overlayMaskText.setText(null);

        setRecordingState(false);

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
     * The accumulator's stop waits up to 10 s for frames in flight and 30 s per executor, which is
     * why this runs off the UI thread. Stop failures are swallowed, so the file is still deleted.
     */
    private void deleteTempFilesAsync() {
        try {
            if (accumulator != null) {
                accumulator.stop();
                accumulator.release();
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

    /**
     * Same calls as hideFlashToolbar: the flash toolbar's alpha goes to 0 and it cross-fades with
     * the camera toolbar, which resultView aliases.
     */
    public void animatePhotoPreviewIn() {
        if (flashToolbar != null) {
            flashToolbar.setAlpha(0.0f);
            ViewAnimations.crossFade(flashToolbar, resultView);
        }
    }

    /**
     * Same cross fade as showFlashToolbar.
     */
    public void animatePhotoPreviewOut() {
        if (flashToolbar != null) {
            ViewAnimations.crossFade(resultView, flashToolbar);
        }
    }

    /**
     * Instant switch without animation: the flash toolbar goes and the camera toolbar returns
     * fully opaque, only while the flash toolbar is visible.
     */
    public void hidePhotoPreviewView() {
        if (flashToolbar != null &&
                flashToolbar.getVisibility() == VISIBLE) {
            flashToolbar.setVisibility(GONE);
            flashToolbar.setAlpha(0.0f);
            resultView.setVisibility(VISIBLE);
            resultView.setAlpha(1.0f);
        }
    }

    /**
     * Same instant switch for the white balance toolbar, which photoOverlayView aliases.
     */
    public void hideRecordedPreview() {
        if (photoOverlayView != null &&
                photoOverlayView.getVisibility() == VISIBLE) {
            photoOverlayView.setVisibility(GONE);
            photoOverlayView.setAlpha(0.0f);
            resultView.setVisibility(VISIBLE);
            resultView.setAlpha(1.0f);
        }
    }

    /**
     * Same instant switch for the scene mode toolbar.
     */
    public void hideVideoControls() {
        if (sceneModeToolbar != null &&
                sceneModeToolbar.getVisibility() == VISIBLE) {
            sceneModeToolbar.setVisibility(GONE);
            sceneModeToolbar.setAlpha(0.0f);
            resultView.setVisibility(VISIBLE);
            resultView.setAlpha(1.0f);
        }
    }

    /**
     * Ends a recording and passes the file on. On the encoder path a VideoFinishTask flushes and
     * closes the accumulator on executor; with the queue on and not flipped, the preview pauses
     * under a loading overlay and the video then loops in the queue player. On the MediaRecorder
     * path the file goes straight to the queue player.
     */
    private void finishVideoRecording()
    {
        try {
            Stopwatch timer = new Stopwatch();

            overlayContainer.setVisibility(View.GONE);

            timer.mark("createVideoThumbnail");

            stopRecording();

            timer.mark("stopRecording");

            // stopRecording cleared isRecording, so the preview callback stops submitting frames
            // before audio is stopped.
            accumulator.encoder.stopAudioRecordingIfNeeded();

            timer.mark("stopRecordingAudioIfNeeded");

            if (sDebugMode) {
                final VideoFinishListener listener;
                if (isQueueEnabled && !flipped) {

                    pausePreview(true);

                    ViewAnimations.show(overlayLoadingView);

                    listener = new VideoFinishListener() {
                        @Override
                        public void onFinishVideoProcessing(File outputFile, Uri contentUri, Bitmap bitmap, int width, int height, int orientation, boolean isMirrored) {
                            try {
                                ViewAnimations.fadeOut(overlayLoadingView, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // isMirrored carries CaptureParams.mirrored, which
                                        // VideoFinishTask sets when encoding failed or the file
                                        // has no video track; the queue stops with a toast instead
                                        // of playing.
                                        if (isMirrored) {
                                            ToastUtils.showToastRes(getContext(), R.string.error_message_favorite);
                                            stopQueue();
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
                    // Without the queue, the capture controls return at once and the listener only
                    // restarts clap listening.
                    listener = (file, contentUri, bitmap, w, h, o, isMirrored) -> {
                        onVideoFinishedLocal(file, contentUri, bitmap, w, h, o, isMirrored);
                    };

                    showPreviewControls();
                    resetCaptureViews();
                    setModeSwitchState(sDebugMode, sDebugMode);
                }

                VideoFinishTask finish = new VideoFinishTask(getContext(),
                        accumulator.encoder,
                        accumulator,
                        accumulator.outputFile,
                        previewSize.width,
                        previewSize.height,
                        includeAudio,
                        listener);

                finish.executeOnExecutor(executor, new Void[0]);

                // pausePreview is called here only when the view is flipped and the queue is
                // inactive. This listener is added after the task is started.
                if (isQueueActive() || flipped) {
                    if (!isQueueActive()) {
                        pausePreview(true);
                    }
                    addOverlay();
                    // addListener answers at once when the task has already finished, so
                    // registering after the start cannot miss the result.
                    finish.addListener((outputFile, contentUri, bitmap, w, h, orientation,
                                        isMirrored) ->
                            onQueueVideoFinished(finish, outputFile, contentUri, bitmap, w, h,
                                    orientation, isMirrored));
                }
            } else {
                // The MediaRecorder path has already written outputVideoFile, so it plays as soon
                // as the view is set up.
                startQueuePlayback();
            }
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }

        // Shown once per view, after the first recording, when tooltips are enabled.
        showPhotoTooltip();
    }

    private void onVideoFinishedLocal(File outputFile,
                                      Uri contentUri, Bitmap bitmap, int w, int h, int orientation, boolean isMirrored)
    {
        // isQueueActive reports isQueueEnabled.
        if (isQueueActive()) {
            startClapDetection();
        }
    }

    /**
     * Removes the loading overlay, then either gives the task to cameraCallback when the queue is
     * on, or reports the file to captureCallback with media type 4 when audio is included and 2
     * otherwise.
     */
    private void onQueueVideoFinished(VideoFinishTask task, File outputFile,
                                      Uri contentUri, Bitmap bitmap, int w, int h, int orientation, boolean isMirrored)
    {
        removeOverlay();

        if (isQueueActive()) {
            if (cameraCallback != null) {
                cameraCallback.onTaskSucceeded(task);
            }
        } else if (captureCallback != null) {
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

    /**
     * Plays outputVideoFile in a looping player on a fresh TextureView over the camera preview.
     * The player is only created once that view's surface exists, and any failure logs and tears
     * the queue down.
     */
    private void setupQueuePlayer() {
        try {
            if (getContext() == null) {
                return;
            }

            // The old player and view go first, so only one queue player ever exists.
            releasePlayer();

            removeQueueTextureView();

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
                        mediaPlayer.setLooping(true);
                        mediaPlayer.setDataSource(outputVideoFile.getPath());
                        mediaPlayer.setSurface(mSurface);

                        // Set before prepare, so the start hook is in place when preparation
                        // completes.
                        mediaPlayer.setOnPreparedListener(mp -> startPreview(mp));

                        mediaPlayer.prepare();
                    } catch (Throwable t) {
                        ErrorLogger.log(t);
                        stopQueue();
                    }
                }

                private void startPreview(final MediaPlayer mp) {
                    try {
                        // Guards against a second start when preparation reports twice.
                        if (mp.isPlaying()) return;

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
                    // The player is tied to this surface and goes with it.
                    releasePlayer();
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
     * Fits the looping video to the frame. Sideways it scales by the video aspect and its inverse
     * and turns 90 or 270 degrees about the centre. Upright it stretches y only, e.g. 720 x 1280
     * video in 1080 x 1440: (1280/1440) / (720/1080) = 1.333. setScale replaces the copied matrix,
     * so only this scale and turn apply.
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

            t.setScale(scaleX, scaleY, cX, cY);
            t.postRotate(rotationAngle, cX, cY);

            queueTextureView.setTransform(t);
        }
    }

    public boolean isQueuePlaying() {
        return queueTextureView != null &&
            queueTextureView.getParent() != null &&
            mediaPlayer != null &&
            mediaPlayer.isPlaying();
    }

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
     * True when a queue view is attached and playback runs or was restarted; false without one or
     * on a player error.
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
     * Takes a still, ignored without a camera, without a running preview, or while cameraBusy. A
     * new PictureCapture keyed by lastTapTime receives the data; the white flash fades over 400 ms
     * and the done button hides until the result arrives. onPictureRequested runs even when no
     * picture was taken.
     */
    private void takePicture() {
        if (camera != null) {
            if (!previewing) {
                return;
            }
            if (cameraBusy) {
                return;
            }
            // Marks the result as a photo for finishCapture.
            mDisplayRotation = 1;
            captureId = lastTapTime;
            processor = new PictureCapture(lastTapTime, getContext(), previewSize, pictureSize, textureView,
                    getCameraContainerWidth(), getCameraContainerHeight(), isFrontCamera, frameLimit, shouldMirrorPicture(),
                    getRotationAngleForPreview(), includeAudio, this, null);
            isTakingPicture = true;
            updateCaptureState(true);
            flashView.setAlpha(1f);
            flashView.setVisibility(VISIBLE);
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
            doneButton.setEnabled(false);
            doneButton.setAlpha(0f);
            if (exposureVisible) {
                adjustIcon.setEnabled(false);
                adjustIcon.setAlpha(0f);
            }
            outputFile = null;
            photoUri = null;
            // the capture is delivered either as JPEG data or as raw data
            if (jpegSupported) {
                // The capture sits in the JPEG callback slot when JPEG is available, otherwise in
                // the raw callback slot.
                camera.takePicture(null, null, processor);
            } else {
                camera.takePicture(null, processor, null);
            }
            // Without the queue the capture is handed over right after, through a post; with it a
            // spinner shows until showBitmap hides it.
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

    private void showDoneButton() {
        doneButton.setEnabled(true);
        doneButton.animate().setDuration(300).alpha(1f);
        if (exposureVisible) {
            adjustIcon.setEnabled(exposureVisible);
            adjustIcon.animate().setDuration(300).alpha(1f);
        }
    }

    /**
     * Detaching the view destroys its surface, whose listener frees the player.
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
     * doneButton taps take another picture until initPreviewControls replaces that listener. A tap
     * on the controls bar, moving at most 10 px, restarts the session when finished or hands the
     * capture over otherwise.
     */
    private void setupTouchListeners() {
        doneButton.setOnTouchListener(new AlphaDimmingView(doneButton) {
            @Override
            public void onTap() {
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
                        // Movement of more than 10 px on either axis counts as a drag, not a tap.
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
                public void onTap() {
                    showImageEditorToolbar();
                }
            });
        }
    }

    /**
     * Opens the editor through the parent fragment so the result returns there; it does nothing
     * when the fragment is gone.
     */
    void openImageEditor() {
        try {
            Intent intent = IntentLauncher.buildImageEditIntent(getContext(), outputFile, lastOrientation, savedHeight);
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

    public void setParentFragment(BaseFragment fragment) {
        if (parentFragmentRef != null) parentFragmentRef.clear();
        parentFragmentRef = new WeakReference<>(fragment);
    }

    public void showCapturedImage() {
        if (photoUri != null && outputFile != null) {
            imageView.loadUriSized(photoUri, imageView.getWidth(), imageView.getHeight()).enableTransition()
                    .loadWithCallbackFull((CustomImageView.LoadCallback) null, false, true);
        }
    }

    private void clearAndReleaseListeners() {
        releaseListeners(true);
    }

    /**
     * Detaches this view from the current capture tasks so late results are ignored; with
     * isReleased the references are also dropped.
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

    /**
     * Hands the result over: for a photo the PictureCapture itself, for a video the file with its
     * size, a media type code, 4 for the alternate type and 2 otherwise, and a media scan.
     * Listeners are detached first, so a photo still processing no longer updates this view; then
     * the session is marked finished.
     */
    public void finishCapture() {
        lastTapTime = System.currentTimeMillis();
        captureDone = true;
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
                int width = videoSize != null ? videoSize.width : 0;
                int height = videoSize != null ? videoSize.height : 0;
                captureCallback.onPhotoSaved(outputVideoFile, Uri.fromFile(outputVideoFile), null, width, height, useAltMediaType ? 4 : 2);
                IntentLauncher.scanMediaFile(getContext(), outputVideoFile);
            }
        }
        onCaptureFinished();
        tempFile = null;
        if (isQueueDisabled()) {
            refreshControls();
        }
    }

    private boolean isQueueDisabled() {
        return !isQueueEnabled;
    }

    /**
     * Back returns to the camera toolbar and reloads the unfiltered file; each filter button swaps
     * the GPU filter.
     */
    private void setupCaptureButtons() {
        backIcon = findViewById(R.id.back_icon);
        backIcon.setOnClickListener(item -> {
            showCameraToolbar();
            imageView.loadFile(outputFile).enableTransition().loadWithCallback(new CustomImageView.LoadCallback() {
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
            // A centred vignette in black from 0 to 1.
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
                gpuImageView.requestRender();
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
        // Confirm saves the filtered image on a background task, into tempFile when set.
        findViewById(R.id.seek_bar_confirm_icon).setOnClickListener(v -> {
            addOverlay();
            new FilteredImageSaveTask(getContext(), tempFile).execute(new GPUImageView[]{gpuImageView});
        });
    }

    /**
     * The filter is replaced only when none is set or the new one is another class, so tapping the
     * current filter keeps its adjuster. The slider then resets to 40.
     */
    private void setFilter(GPUImageFilter filter) {
        if (currentFilter == null || filter != null && !currentFilter.getClass().equals(filter.getClass())) {
            currentFilter = filter;
            gpuImageView.setFilter(currentFilter);
            filterAdjuster = new FilterTools.FilterAdjuster(currentFilter);
        }
        if (filterAdjuster != null && filterAdjuster.canAdjust()) {
            showFilterControls();
            seekBar.setProgress(40);
        }
        showFilterView();
    }

    private void showFilterControls() {
        ViewAnimations.fadeOut(imageEditorOptionsContainer);
        seekBarContainer.setTranslationY(imageEditorToolbar.getHeight());
        seekBarContainer.setVisibility(VISIBLE);
        seekBarContainer.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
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
                seekBarContainer.setVisibility(GONE);
            }
        });
    }

    private void showImageEditorToolbar() {
        seekBarContainer.setVisibility(GONE);
        imageEditorToolbar.setVisibility(VISIBLE);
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

    /**
     * Frees the camera and what depends on it. A running preview is stopped first through
     * completeSwitch while the texture view stays; then the camera is released, its thread quit
     * and the sounds freed. cameraReady and previewing are cleared even when no camera was open.
     */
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
                // openCamera creates a handler thread only when none exists, and the thread keeps
                // the facing it was built with, so quitting it here lets a facing change take
                // effect.
                if (cameraThread != null && cameraThread.isAlive() && !cameraThread.isInterrupted()) {
                    cameraThread.quit();
                    cameraThread = null;
                }
                camera = null;
            }

            // Iterates over a copy and then swaps in a new map, so a sound started meanwhile does
            // not disturb the loop.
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
        cameraReady = false;
        previewing = false;
    }

    public void stopPreview(boolean removeTextureView) {
        stopPreviewInternal(removeTextureView, false);
    }

    /**
     * Stops the preview on the camera thread when there is one and waits for it, or directly
     * otherwise. The texture view is removed when asked, and unless keepTextureView it is removed
     * anyway; then clap audio stops and the listener hears onHide.
     */
    public void stopPreviewInternal(boolean removeTextureView, boolean keepTextureView) {
        try {
            if (camera != null && previewing) {
                if (cameraThread != null) {
                    // wait() inside the thread's stopPreview needs this monitor, and holding it
                    // from before the post means the handler cannot signal too early.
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
     * Stops clap audio on executor2 and then calls finishCallback. With nothing running, the
     * callback runs at once on the calling thread with a null dispatcher.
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

    /**
     * Stops the dispatcher, then interrupts and joins its thread. The callback runs in finally, so
     * a recording start still goes ahead when releasing fails.
     */
    private void releaseAudio(FinishCallback<AudioDispatcher> finishCallback) {
        try {
            if (audioDispatcher != null && !audioDispatcher.isStopped()) {
                audioDispatcher.stop();
                audioDispatcher = null;
            }
            if (audioThread != null) {
                audioThread.interrupt();
                try {
                    audioThread.join();
                } catch (InterruptedException e) {
                    ErrorLogger.log(e);
                }
                audioThread = null;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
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

    /**
     * Returns to a live session: clears the last capture, resets the controls, drops the queue
     * player and restarts the preview. A missing texture view is re-added, reopening the camera
     * through its surface; otherwise an open camera restarts its preview directly.
     */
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
        timerView.setVisibility(this.isRecordingLocked ? GONE : VISIBLE);
        if (!isPaused && headerView.getAlpha() != 1f) headerView.setAlpha(1f);
        showRecordControls(true);
        resetCaptureViews();
        useAltMediaType = false;
        removeQueueTextureView();
        scheduleAfterSaveUi();
        // Without tooltipEligible the texture view is always removed here, so the add below
        // recreates its surface and reopens the camera.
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
        // The take-a-photo tooltip shows once per view, only with tooltips enabled and a host
        // activity.
        if (tooltip == null && tooltipEligible) {
            if (getContext() == null || hostActivity == null) return;
            if (tooltipSuppressed) return;
            try {
                tooltip = new Tooltip(getContext());
                tooltip.show(cameraIcon, R.string.tooltip_take_a_photo, 0, 2000L, 300L, null);
            } catch (Exception e) {
            }
        }
        // A null event schedules a refocus 1.5 s later.
        if (continuousFocusEnabled) {
            handleSensorEvent((SensorEvent) null);
        }
    }

    private void showPhotoTooltip() {
        if (cameraCallback2 != null) {
            if (!recording && tooltipEligible) {
                cameraCallback2.show(cameraIcon, R.string.tooltip_you_can_take_as_many_photos_you_want,
                        0, 4000L, 300L, null);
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

    /**
     * Switches from the camera toolbar to the result toolbar with its done or save button.
     */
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

    /**
     * The label reads Save with the queue and Done without. The animated form pops the button from
     * scale 0 over 350 ms.
     */
    private void updateDoneButton(boolean animate) {
        if (hideDoneButton) {
            doneButton2.setVisibility(View.INVISIBLE);
        } else {
            if (doneButton2.getVisibility() != VISIBLE)
                doneButton2.setVisibility(hideDoneButton ? View.GONE : View.VISIBLE);
            if (isQueueEnabled) doneButton2.setText(R.string.save);
            else doneButton2.setText(R.string.done);

            if (animate) {
                doneButton2.setScaleX(0);
                doneButton2.setScaleY(0);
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
            gpuImageView.setFilter(new NonEmptyFilterGroup());
    }

    /**
     * Opens through CameraHandlerThread, so Camera callbacks arrive on that thread's looper
     * instead of the UI thread. The caller blocks until the open finishes, and gets null when no
     * camera has the facing. Glide's memory cache is cleared first.
     */
    private android.hardware.Camera openCamera(int cameraFacing) {
        Glide.get(getContext()).clearMemory();
        cameraParams = null;
        if (cameraThread == null) {
            cameraThread = new CameraHandlerThread(cameraFacing);
        }
        synchronized (cameraThread) {
            cameraThread.openCameraAndWait();
        }
        return cameraThread.camera;
    }

    /**
     * Buffers handed back after encoding go straight back into the camera's callback queue.
     */
    public void returnBuffer(byte[] buffer) {
        addBuffer(buffer, true);
    }

    private void addBuffer(byte[] buffer, boolean waitForBuffers) {
        if (camera != null) camera.addCallbackBuffer(buffer);
    }

    private void prepareAccumulatorEncoder() {
        if (accumulator != null) {
            startVideoRecording(accumulator.encoder);
        }
    }

    /**
     * Orientation 2 records at 0 degrees and 4 at 180; upright uses cameraRotation. The cameraId
     * passed along is the preview format.
     */
    private void startVideoRecording(VideoEncoderFromBuffer encoder) {
        if (encoder != null) {
            outputVideoFile = FileUtils.newLogVideoFile();
            int rotation;
            if (preferredOrientation == 2) {
                rotation = 0;
            } else if (preferredOrientation == 4) {
                rotation = 180;
            } else rotation = cameraRotation;
            encoder.prepare(recordSize.width, recordSize.height, outputVideoFile, rotation, cameraId, cameraSettings);
        }
    }

    /**
     * On the first surface, opens and configures the camera, and on the encoder path sets up
     * callback buffers and the frame callback; then the preview starts on this surface. Later
     * surfaces only rebind and restart. Errors go to captureCallback and drop the buffer cache.
     * Clap listening starts either way.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Stopwatch s = new Stopwatch();
        try {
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
                    // An empty cache makes getCallbackBuffer allocate fresh arrays.
                    boolean shouldSetLastBufferNull = callbackBuffers.size() == 0;
                    int lastBufferSize = frameBufferSize;
                    int bitsPerPixel = ImageFormat.getBitsPerPixel(getCameraParameters().getPreviewFormat());
                    // bytes needed for one preview frame
                    frameBufferSize = ((int) (previewSize.height * previewSize.width * (bitsPerPixel / 8d)));
                    // A new frame size makes the cached arrays useless, so the cache starts over.
                    if (lastBufferSize != 0 && lastBufferSize != frameBufferSize) {
                        callbackBuffers = new ArrayList<>(15);
                    }

                    // Five buffers go in now; setupCameraPreviewBuffers adds indexes 5 to 14 when
                    // needed.
                    for (int i = 0; i < 5; i++) {
                        camera.addCallbackBuffer(getCallbackBuffer(i, shouldSetLastBufferNull));
                    }
                    s.mark("addCallbackBuffer-" + frameBufferSize);

                    final long start = System.currentTimeMillis();
                    camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                            if (data != null) {
                                // Frames reach the accumulator only while recording; otherwise the
                                // buffer returns to the camera at once, since with buffer
                                // callbacks the camera only fills buffers it has been given. A
                                // submitted buffer stays out until returnBuffer adds it back.
                                if (isRecording && accumulator != null && !accumulator.stopping) {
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

            // Once a touch has been recorded, focus returns to it 600 ms after the preview starts.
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
            callbackBuffers = new ArrayList<>(15);
        }
        startClapDetection();
    }

    /**
     * Only error code 100 is handled, by releasing the camera and starting a new session.
     */
    private void onCameraError(int error, android.hardware.Camera camera) {
        if (error == 100) {
            stopCamera();
            restartCaptureSession();
        }
    }

    private void applyPreviewSettings() {
        focusAt(cropLeft, cropTop, cropRight, cropBottom);
    }

    /**
     * Adds buffers 5 to 14, for up to 15 in flight. With flag the arrays are new; otherwise cached
     * ones are reused. null decides by whether the cache holds at most 5.
     */
    private void setupCameraPreviewBuffers(Boolean someFlag) {
        final boolean flag = someFlag != null ? someFlag : callbackBuffers.size() <= 5;
        for (int i = 5; i < 15; i++) {
            camera.addCallbackBuffer(getCallbackBuffer(i, flag));
        }
    }

    /**
     * Reuses the cached array at index unless alwaysNew is set or the cache is shorter. A new
     * array of frameBufferSize is appended, so reuse by index holds only when the cache was filled
     * in index order.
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
            executor2.execute(this::startAudioDispatch);
        }
    }

    public void postToast(final String text) {
        postToUi(() -> showToast(text));
    }

    /**
     * The previous toast is cancelled so messages do not queue up.
     */
    private void showToast(String text) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Starts clap listening once per audio thread. It takes the first rate in SAMPLE_RATES for
     * which getMinBufferSize returns a positive size, then runs a SilenceDetector at -48 dB and a
     * pulse-counting processor on the dispatcher's own thread.
     */
    private void startAudioDispatch() {
        try {
            if (audioEnabled && audioThread == null) {
                int sampleRate = 22050, audioBufferSize = 1024;
                for (int rate : SAMPLE_RATES) {
                    int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
                    if (bufferSize > 0) {
                        sampleRate = rate;
                        audioBufferSize = bufferSize;
                        break;
                    }
                }
                audioDispatcher = AudioDispatcherFactory.fromDefaultMicrophone(sampleRate, audioBufferSize, 0);

                clapFilter = new SilenceDetector(-48.0, false);
                audioDispatcher.addAudioProcessor(clapFilter);
                audioDispatcher.addAudioProcessor(new AudioProcessor() {
                    @Override
                    public boolean process(AudioEvent audioEvent) {
                        // Sound is ignored during a countdown, without a running preview or ready
                        // camera, and while recording.
                        if (clapPaused || !previewing || !cameraReady || isRecording) {
                            return true;
                        }
                        double soundLevel = clapFilter.currentSPL();
                        long difference = System.currentTimeMillis() - lastClapTime;
                        // Pulses within 800 ms of the last one count once, and a gap over 2 s
                        // restarts the count. Two pulses 0.8 to 2 s apart trigger, e.g. claps at 0
                        // s and 1.2 s. The first pulse posts a wait hint and, 800 ms later, a
                        // clap-now hint.
                        if (difference > 800) {
                            if (difference > 2000) {
                                captureCounter.set(0);
                            }
                            final boolean clapPulse = soundLevel > -48;
                            if (clapPulse) {
                                lastClapTime = System.currentTimeMillis();
                                if (captureCounter.incrementAndGet() >= 2) {
                                    if (!isRecording) {
                                        // Clap audio is released first, then the countdown starts
                                        // on the UI thread.
                                        finishAsync(e -> confirmClap(soundLevel, clapPulse, e));
                                    }
                                } else {
                                    // getHandler is null while the view is detached, and then no
                                    // hint is posted.
                                    if (getHandler() != null) {
                                        postToast("Wait.. don't clap..");
                                        getHandler().postDelayed(this::showClapNowHint, 800);
                                    }
                                }
                            }
                        }
                        return true;
                    }

                    private void confirmClap(double soundLevel, boolean clapPulse, AudioDispatcher e) {
                        postToUi(() -> onClapConfirmed(soundLevel, clapPulse));
                    }

                    private void onClapConfirmed(double soundLevel, boolean clapPulse) {
                        startCountdownRecording();
                    }

                    private void showClapNowHint() {
                        postToast("Clap now!");
                    }

                    @Override
                    public void processingFinished() {

                    }
                });
                audioThread = new Thread(audioDispatcher, "Audio Dispatcher");
                audioThread.start();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Stops the preview, rebuilds the parameters for the new size and restarts on the same
     * surface.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        try {
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        prepareCamera();
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The camera goes with the surface, and any exposure lock is forgotten both here and in
     * SessionManager, so a reopened camera starts at 0 with the slider hidden. Returning true lets
     * the TextureView release the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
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
        return true;
    }

    public void prepareCamera() {
        setupCamera(false);
    }

    /**
     * The choice is always saved; it is applied only to an open, ready camera.
     */
    public void setFlashMode(String mode) {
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

    /**
     * Each call returns fresh parameters from the camera, or null without one; callers change that
     * copy and set it back.
     */
    public Camera.Parameters getParametersOrNull(boolean force) {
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

    /**
     * ON becomes torch where torch is supported, so the light stays lit for preview and video;
     * other modes pass through as given.
     */
    public void applyFlashMode(Camera.Parameters cp, String mode) {
        List<String> flashModes = cp.getSupportedFlashModes();
        if (Camera.Parameters.FLASH_MODE_ON.equals(mode) && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            cp.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            cp.setFlashMode(mode);
        }
    }

    /**
     * callFromPreview is passed on as videoMode, which decides continuous-video focus.
     */
    public void setupCamera(final boolean callFromPreview) {
        this.configureCamera(callFromPreview, true);
    }

    /**
     * Applies every setting to one fresh Parameters and sets it once: saved options, flash, focus,
     * frame rate, orientation, sizes, preview format, JPEG, white balance, zoom and exposure
     * bounds. Once the frame has a size, it also installs the preview touch listener for focus and
     * exposure drags.
     */
    public void configureCamera(boolean videoMode, boolean force) {
        if (this.camera == null) {
            return;
        }
        final Camera.Parameters parameters = this.getParametersOrNull(true);
        // The extra white balance buttons are built only once.
        if (!this.extraWbInitialized)
            this.setupExtraWhiteBalanceValues(parameters.getSupportedWhiteBalance());
        if (!this.hideScheduled)
            this.buildOptions();
        final boolean hasOptions = this.hasOptions();
        if (hasOptions && CustomCameraView.extraParams != null) {
            for (final String key : CustomCameraView.exposureParamKeys) {
                synchronized (CustomCameraView.extraParams) {
                    final Integer value = CustomCameraView.extraParams.get(key);
                    if (value != null)
                        parameters.set(key, value);
                }
            }
        }
        if (this.hasFlash)
            this.applyFlashMode(parameters, CustomCameraView.flashMode);
        final List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (!AndroidVersions.lollipopOrLater)
            parameters.setAutoWhiteBalanceLock(AndroidVersions.lollipopOrLater);
        // The assignment inside the condition records auto-focus support for
        // setToolbarIconsVisibility.
        if (this.autoFocusSupported = (supportedFocusModes != null && supportedFocusModes.contains("auto"))) {
            this.autoFocusButton.setVisibility(View.VISIBLE);
        } else {
            this.autoFocusButton.setVisibility(View.GONE);
        }
        final boolean continuousVideoSupported = supportedFocusModes != null && supportedFocusModes.contains("continuous-video");
        // continuous-video focus is set only when video mode is requested, focus is on and the
        // camera supports it.
        if (this.continuousFocusEnabled && continuousVideoSupported && videoMode)
            parameters.setFocusMode("continuous-video");
        parameters.setColorEffect("none");
        final List<int[]> supportedPreviewFpsRange = parameters.getSupportedPreviewFpsRange();
        // Starts from the first range and moves to a fixed range only if both ends exceed the
        // current pick and stay within 30000, fps in thousandths. E.g. [7000,15000],
        // [24000,24000], [30000,30000] ends on [30000,30000].
        if (supportedPreviewFpsRange != null && supportedPreviewFpsRange.size() > 0) {
            int[] array = null;
            for (Iterator<int[]> iterator = supportedPreviewFpsRange.iterator(); iterator.hasNext(); ) {
                int[] array2 = iterator.next();
                // prefer the highest fixed frame rate range up to 30 fps
                if (array == null || (array2[0] == array2[1] && array2[0] > array[0] && array2[1] > array[1] && array2[1] <= 30000))
                    array = array2;
            }
            parameters.setPreviewFpsRange(array[0], array[1]);
        }
        int cameraIndex;
        final int numberOfCameras = Camera.getNumberOfCameras();
        for (cameraIndex = 0; cameraIndex < numberOfCameras; ++cameraIndex) {
            final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            if (cameraInfo.facing == this.cameraFacing2) {
                break;
            }
        }
        if (cameraIndex >= numberOfCameras) {
            cameraIndex = -1;
        }
        final boolean autoExposureLockSupported = parameters.isAutoExposureLockSupported();
        if (autoExposureLockSupported)
            parameters.setAutoExposureLock(this.exposureCompensation != null && autoExposureLockSupported);
        final Camera.CameraInfo cameraInfo2 = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, cameraInfo2);
        this.cameraOrientation = cameraInfo2.orientation;
        final boolean front = cameraInfo2.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Front = (360 - (sensor + display) % 360) % 360, which undoes the mirror; back = (sensor
        // - display + 360) % 360. E.g. back sensor 90 at display 0 gives 90, front sensor 270 at
        // display 0 gives 90.
        final int degrees = this.toDegrees(this.getDisplayRotation());
        this.displayOrientation = 0;
        if (front) {
            this.displayOrientation = (this.cameraOrientation + degrees) % 360;
            this.displayOrientation = (360 - this.displayOrientation) % 360;
        } else {
            this.displayOrientation = (this.cameraOrientation - degrees + 360) % 360;
        }
        int rotation = this.displayOrientation;
        // For the front camera the picture rotation is (sensor + display) % 360, e.g. 270.
        if (front) {
            rotation = (this.cameraOrientation + 360 + degrees) % 360;
        }
        this.camera.setDisplayOrientation(this.displayOrientation);
        // The back camera takes updatePreviewRotation's value: 0 sideways, the display orientation
        // upright.
        if (front) {
            this.cameraRotation = rotation;
        } else {
            this.updatePreviewRotation();
        }
        parameters.setRotation(this.cameraRotation);
        final List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        final List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        final List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
        final int cameraContainerWidth = this.getCameraContainerWidth();
        final int cameraContainerHeight = this.getCameraContainerHeight();
        final float aspect = AppTextUtils.roundToDigits(
                (cameraContainerWidth > cameraContainerHeight) ? (cameraContainerWidth / (float) cameraContainerHeight) : (cameraContainerHeight / (float) cameraContainerWidth), 2);
        this.previewSize = chooseSize(supportedPreviewSizes, aspect, AppConstants.defaultWidth);
        this.recordSize = this.previewSize;
        this.previewAspect = aspect;
        // When the chosen preview is smaller than the quality limits in both dimensions, the
        // static limits shrink to it, so later chooseSize calls aim at what this camera gives.
        if (AppConstants.maxWidth > this.recordSize.width && AppConstants.defaultHeight > this.recordSize.height) {
            AppConstants.defaultWidth = this.recordSize.width;
            AppConstants.maxWidth = this.recordSize.width;
            AppConstants.defaultHeight = this.recordSize.height;
        }
        // Picture and video sizes aim at 2048 on the side chooseSize compares.
        this.pictureSize = chooseSize(supportedPictureSizes, aspect, 2048);
        if (supportedVideoSizes != null) {
            this.videoSize = chooseSize(supportedVideoSizes, aspect, 2048);
        } else {
            this.videoSize = this.recordSize;
        }

        // Encoder settings and the preview format are rebuilt only after cameraId was reset to -1.
        if (this.cameraId == -1) {
            this.cameraSettings = EncoderSpecs.createSpecs(parameters, this.recordSize.width, this.recordSize.height, this.cameraRotation, this.isSidewaysOrientation());
            this.cameraSettings.setQuality(this.videoQuality);
            this.cameraId = this.cameraSettings.getFormat();
        }
        parameters.setPreviewFormat(this.cameraId);
        // JPEG at full quality when offered; otherwise RGB_565 pictures.
        final boolean jpegAvailable = parameters.getSupportedPictureFormats().contains(ImageFormat.JPEG);
        if (jpegAvailable) {
            this.jpegSupported = jpegAvailable;
            parameters.setJpegQuality(100);
            parameters.setJpegThumbnailQuality(100);
            parameters.setPictureFormat(ImageFormat.JPEG);
        } else {
            parameters.setPictureFormat(ImageFormat.RGB_565);
        }
        parameters.setSceneMode("auto");
        parameters.setWhiteBalance(this.whiteBalanceMode);
        if (this.mZoomSupported = parameters.isZoomSupported()) {
            // Zoom bounds are read once; later calls only reapply zoomIndex.
            if (!this.zoomInitialized) {
                if (this.zoomIndex == -1) {
                    if (this.savedZoom != null) {
                        this.zoomIndex = this.savedZoom;
                        parameters.setZoom(this.zoomIndex);
                        if (this.zoomIndex != 0) {
                            this.animateOptions(true, this.zoomInitialized);
                        }
                    } else {
                        this.zoomIndex = parameters.getZoom();
                    }
                }
                this.zoomRatios = parameters.getZoomRatios();
                this.maxZoom2 = parameters.getMaxZoom();
                if (this.maxZoom2 > 0) {
                    if (this.zoomRatios != null) {
                        final int size = this.zoomRatios.size();
                        float maxZoom3;
                        if (size > 0) {
                            // maxZoom3 is the top ratio divided by maxZoom2, with integer division
                            // before the rounding. Ratios are in hundredths, e.g. top 400 over
                            // index 30 gives 13, which the 2.4 cap replaces; maxZoom2 then becomes
                            // round(30 * 2.4 / 13) = 6.
                            maxZoom3 = Math.round(this.zoomRatios.get(size - 1) / this.maxZoom2);
                        } else {
                            maxZoom3 = 0.0f;
                        }
                        // zoom is capped at 2.4x
                        if (maxZoom3 > 2.4f) {
                            this.maxZoom = 2.4f;
                        } else {
                            this.maxZoom = maxZoom3;
                        }
                        this.maxZoom2 = Math.round(this.maxZoom2 * (this.maxZoom / maxZoom3));
                        // Five taps reach the top, with integer division first, e.g. 6 / 5 gives a
                        // step of 1.
                        this.zoomStep = Math.round(this.maxZoom2 / 5);
                    } else {
                        this.zoomStep = Math.round(this.maxZoom2 / 5);
                    }
                }
                this.zoomInitialized = true;
            }
            this.setupZoomControls(this.zoomIndex);
            parameters.setZoom(this.zoomIndex);
        } else {
            // Without zoom support mExposureControl is hidden.
            this.mExposureControl.setVisibility(View.GONE);
        }
        this.maxExposure = parameters.getMaxExposureCompensation();
        this.maxExposure2 = parameters.getMinExposureCompensation();
        this.exposureStep = parameters.getExposureCompensationStep();
        parameters.set("cam_mode", "1");
        // The preview runs at recordSize, the same size the encoder expects frames in.
        parameters.setPreviewSize(this.recordSize.width, this.recordSize.height);
        parameters.setPictureSize(this.pictureSize.width, this.pictureSize.height);
        this.camera.setParameters(parameters);
        this.isFrontCamera = (this.displayOrientation % 90 == 0 && this.displayOrientation % 180 != 0);
        final int cameraContainerWidth2 = this.getCameraContainerWidth();
        final int cameraContainerHeight2 = this.getCameraContainerHeight();
        // Without a laid-out frame the touch listener is not installed yet; a later
        // configureCamera installs it.
        if (cameraContainerWidth2 == 0 || cameraContainerHeight2 == 0)
            return;
        final Matrix matrix = this.textureView.getMatrix();
        new Matrix(matrix);
        final Camera.Size size = this.recordSize;
        int h;
        if (this.isFrontCamera) {
            h = size.height;
        } else {
            h = size.width;
        }
        int h2;
        if (this.isFrontCamera) {
            h2 = size.width;
        } else {
            h2 = size.height;
        }
        // Preview gestures: a quick tap under 800 ms shows the exposure slider and the zoom
        // control and focuses at the point; a vertical drag over 10 px while the slider is shown
        // changes exposure live instead of focusing.
        this.textureView.setOnTouchListener(new View.OnTouchListener() {

            boolean moved;
            float lastY;
            long downTime;
            float startY;
            float startValue;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (CustomCameraView.this.camera == null || !CustomCameraView.this.previewing)
                    return true;
                // Stored so later refocusing returns to this touch; the top offset matches the
                // view's position on screen.
                CustomCameraView.this.cropLeft = motionEvent.getX();
                CustomCameraView.this.cropTop = motionEvent.getY() + mPreviewTopOffset;
                CustomCameraView.this.cropRight = motionEvent.getRawX();
                CustomCameraView.this.cropBottom = motionEvent.getRawY() + mPreviewTopOffset;
                final int action = motionEvent.getAction();
                switch (action) {
                    // Action 0 is ACTION_DOWN: it records the start and cancels any pending
                    // auto-hide.
                    case 0: {
                        this.moved = false;
                        this.startY = (this.lastY = motionEvent.getY());
                        this.downTime = System.currentTimeMillis();
                        this.startValue = CustomCameraView.this.exposureSlider.getValue();
                        CustomCameraView.this.cameraView.removeCallbacks(CustomCameraView.this.autoHideRunnable);
                        break;
                    }
                    // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL.
                    case 1:
                    case 3: {
                        // n is 1 when no compensation is held here.
                        final int n = (CustomCameraView.this.exposureCompensation == null) ? 1 : 0;
                        final boolean b = SessionManager.getInstance().getCameraExposure() != null;
                        final boolean b2 = System.currentTimeMillis() - this.downTime < 800L;
                        if (b2) {
                            CustomCameraView.this.showExposureSlider(true);
                            if (CustomCameraView.this.mZoomSupported)
                                CustomCameraView.this.animateOptions(true, true);
                        }
                        // A changed value is committed with notification. An unchanged tap resets exposure
                        // only when a compensation is held here and none comes from SessionManager.
                        if (CustomCameraView.this.exposureSlider.getValue() != this.startValue) {
                            CustomCameraView.this.exposureSlider.setValueAndNotify(CustomCameraView.this.exposureSlider.getValue(), true);
                        } else if (!b && n == 0 && b2) {
                            CustomCameraView.this.resetExposure();
                        }
                        // Auto-hide is armed again on every release.
                        CustomCameraView.this.scheduleAutoHide();
                        if (CustomCameraView.this.continuousMode)
                            CustomCameraView.this.setButtonsVisible(false);
                        break;
                    }
                    // Action 2 is ACTION_MOVE.
                    case 2: {
                        final boolean b3 = Math.abs(motionEvent.getY() - this.startY) > 10.0f;
                        if ((this.moved || b3) && CustomCameraView.this.exposureSliderShown) {
                            CustomCameraView.this.exposureSlider.setMarkerColor(CustomCameraView.this.displayWidth);
                            this.moved = true;
                            final float y = motionEvent.getY();
                            final float float1 = y - this.lastY;
                            // Drag distance as a fraction of the slider height moves the value,
                            // and dragging down lowers exposure, e.g. 57 px on a 570 px slider
                            // moves it by 0.1.
                            final float n2 = Math.abs(float1 / CustomCameraView.this.exposureSlider.getCalcHeight());
                            float value = CustomCameraView.this.exposureSlider.getValue();
                            if (float1 > 0.0f) {
                                value -= n2;
                            } else if (float1 < 0.0f) {
                                value += n2;
                            }
                            if (value > 1.0f) {
                                value = 1.0f;
                            } else if (value < 0.0f) {
                                value = 0.0f;
                            }
                            CustomCameraView.this.exposureSlider.setValue(value);
                            // map the slider (0..1, centre 0.5) onto the min..max exposure compensation
                            final float n3 = 1.0f - value / 0.5f;
                            try {
                                final float n4 = Math.abs(n3);
                                int n5;
                                if (value < 0.5) {
                                    n5 = Math.round(n4 * CustomCameraView.this.maxExposure2);
                                } else if (value > 0.5) {
                                    n5 = Math.round(n4 * CustomCameraView.this.maxExposure);
                                } else {
                                    n5 = 0;
                                }
                                // The camera follows the drag live; exposureCompensation itself
                                // updates only when the release notifies the slider listener.
                                if (CustomCameraView.this.camera != null && CustomCameraView.this.isSwitching()) {
                                    final Camera.Parameters cameraParameters = CustomCameraView.this.getCameraParameters();
                                    if (n5 == 0) {
                                        if (cameraParameters.isAutoExposureLockSupported())
                                            cameraParameters.setAutoExposureLock(false);
                                        cameraParameters.setExposureCompensation(0);
                                        CustomCameraView.this.exposureLabel.setText(String.format("+0.0"));
                                    } else {
                                        if (cameraParameters.isAutoExposureLockSupported())
                                            cameraParameters.setAutoExposureLock(true);
                                        cameraParameters.setExposureCompensation(n5);
                                        final float n6 = n5 * CustomCameraView.this.exposureStep;
                                        if (n6 >= 0.0f) {
                                            CustomCameraView.this.exposureLabel.setText(String.format("+%.1f", n6));
                                        } else {
                                            CustomCameraView.this.exposureLabel.setText(String.format("%.1f", n6));
                                        }
                                    }
                                    CustomCameraView.this.camera.setParameters(cameraParameters);
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                            if (!CustomCameraView.this.continuousMode) {
                                CustomCameraView.this.setButtonsVisible(true);
                            }
                            this.lastY = y;
                            return true;
                        }
                        break;
                    }
                }
                // A touch that did not drag focuses on release, and focusAt's result is what the
                // listener returns.
                if (!this.moved && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    return CustomCameraView.this.focusAt(CustomCameraView.this.cropLeft, CustomCameraView.this.cropTop, CustomCameraView.this.cropRight, CustomCameraView.this.cropBottom);
                }
                return true;
            }
        });
    }

    /**
     * Each call posts another runnable; the next touch down removes them all.
     */
    private void scheduleAutoHide() {
        this.postDelayed(this.autoHideRunnable, this.autoHideDelay);
    }

    /**
      * True only when neither a local nor an SessionManager exposure is set.
      */
    private boolean isExposureUnlocked() {
        return this.exposureCompensation == null && SessionManager.getInstance().getCameraExposure() == null;
    }

    /**
     * cameraView is the slider container, aliased in init.
     */
    private void showExposureSlider(boolean animate) {
        if (this.exposureSliderShown) {
            return;
        }
        this.exposureSliderShown = true;
        this.cameraView.setVisibility(View.VISIBLE);
        if (animate) {
            this.exposureAnimator = ViewAnimations.animateAlphaPairs(this.exposureAnimator, (Animator.AnimatorListener) null, this.cameraView, 1.0f);
            this.exposureAnimator.start();
        } else {
            this.cameraView.setAlpha(1.0f);
        }
    }

    private void hideExposureSlider(boolean animate) {
        if (!this.exposureSliderShown) {
            return;
        }
        this.exposureSliderShown = false;
        if (animate) {
            this.exposureAnimator = ViewAnimations.animateAlphaPairs(this.exposureAnimator, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    cameraView.setVisibility(View.GONE);
                }
            }, this.cameraView, 0.0f);
            this.exposureAnimator.start();
        } else {
            this.cameraView.setVisibility(View.GONE);
            this.cameraView.setAlpha(0.0f);
        }
    }

    private boolean focusAt(final float x, final float y, final float rawX, final float rawY) {
        return focusAt(x, y, rawX, rawY, true);
    }

    /**
     * Touch-to-focus. A touch on the camera icon is refused with false. Otherwise it switches to
     * auto focus on a 300-unit square around the point, shows the ring and starts autoFocus, whose
     * callback restores continuous focus. It returns true in every other case, including no
     * camera.
     */
    private boolean focusAt(final float x, final float y, final float rawX, final float rawY, final boolean showIndicator) {
        try {
            if (this.camera != null && this.previewing) {
                this.cameraIcon.getGlobalVisibleRect(this.visibleRect);
                // touches on the camera icon do not trigger focusing
                if (this.visibleRect.contains((int) rawX, (int) rawY)) {
                    return false;
                }
                final boolean previewingNow = this.previewing;
                final Camera camera = this.camera;
                camera.cancelAutoFocus();
                final Rect focusRect = this.getFocusRect(x, y);
                final Camera.Parameters parameters = this.getParametersOrNull(previewingNow);
                if (parameters.getFocusMode() == null || (parameters.getFocusMode() != null && !parameters.getFocusMode().equals("auto"))) {
                    parameters.setFocusMode("auto");
                }
                this.applyFlashMode(parameters, CustomCameraView.flashMode);
                // Focus areas are set only when the camera supports at least one.
                if (parameters.getMaxNumFocusAreas() > 0) {
                    final List<Camera.Area> list = new ArrayList<>();
                    list.add(new Camera.Area(focusRect, 1000));
                    parameters.setFocusAreas(list);
                }
                if (showIndicator) {
                    this.cameraPreview.startAnimation(previewingNow, x, y);
                    this.cameraPreview.setAlpha(1.0f);
                    this.cameraPreview.animate().cancel();
                    // The ring fades out after 1.2 s.
                    this.cameraPreview.animate().setStartDelay(1200L).alpha(0.0f).setDuration(200L).start();
                }
                try {
                    camera.cancelAutoFocus();
                    camera.setParameters(parameters);
                    camera.startPreview();
                    // The callback is created once and reads the view's fields when it fires.
                    if (this.autoFocusCallback == null) {
                        // after focusing, return to the continuous (or auto) focus mode
                        this.autoFocusCallback = new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(final boolean success, final Camera camera) {
                                try {
                                    String s;
                                    // Focus returns to continuous video while recording,
                                    // continuous picture otherwise, or stays on auto when focus is
                                    // off.
                                    if (CustomCameraView.this.continuousFocusEnabled) {
                                        if (CustomCameraView.this.isRecording) {
                                            s = "continuous-video";
                                        } else {
                                            s = "continuous-picture";
                                        }
                                    } else {
                                        s = "auto";
                                    }
                                    final Camera.Parameters parameters = CustomCameraView.this.getParametersOrNull(true);
                                    if (!s.equals(parameters.getFocusMode())) {
                                        parameters.setFocusMode(s);
                                        if (parameters.getMaxNumFocusAreas() > 0) {
                                            parameters.setFocusAreas(null);
                                        }
                                        CustomCameraView.this.applyFlashMode(parameters, CustomCameraView.flashMode);
                                        camera.setParameters(parameters);
                                        camera.startPreview();
                                    }
                                }
                                catch (Exception ex) {}
                            }
                        };
                    }
                    camera.autoFocus(this.autoFocusCallback);
                }
                catch (Throwable t) {
                    ErrorLogger.log(t);
                }
            }
        }
        catch (Throwable t2) {
            ErrorLogger.log(t2);
        }
        return true;
    }

    private void updatePreviewRotation() {
        if (isSidewaysOrientation()) {
            this.cameraRotation = 0;
        } else {
            this.cameraRotation = this.displayOrientation;
        }
    }

    /**
     * Maps a view point into the camera's -1000 to 1000 focus space and returns a 300-unit square
     * from clampFocus, e.g. x 540 of 1080 maps to 0, so the square spans -150 to 150.
     */
    private Rect getFocusRect(float focusX, float focusY) {

        // Falls back to the measured size before the first layout.
        int containerWidth = getCameraContainerWidth() == 0 ? getCameraContainerMeasuredWidth() : getCameraContainerWidth();
        int containerHeight = getCameraContainerHeight() == 0 ? getCameraContainerMeasuredHeight() : getCameraContainerHeight();

        int centerX = (int) ((focusX / containerWidth) * 2000 - 1000);
        int centerY = (int) ((focusY / containerHeight) * 2000 - 1000);

        int left = clampFocus(centerX, 300);
        int top = clampFocus(centerY, 300);

        return new Rect(left, top, left + 300, top + 300);

    }

    /**
     * Keeps the square inside -1000 to 1000: past the positive edge it starts at 1000 - 300 = 700,
     * past the negative edge at -1000, otherwise at the point less half the size. E.g. 900 + 150 >
     * 1000 gives 700.
     */
    private int clampFocus(int coordinate, int delta) {
        if (Math.abs(coordinate) + delta / 2 > 1000) {
            if (coordinate > 0) {
                return 1000 - delta;
            } else {
                return -1000;
            }
        } else {
            return coordinate - delta / 2;
        }
    }

    public void showGpuView() {
        if (gpuImageView.getVisibility() == GONE)
            gpuImageView.setVisibility(INVISIBLE);
    }

    /**
     * Adding is skipped when the overlay is already attached, so repeated calls are harmless.
     */
    final void addOverlay() {

        if (indexOfChild(loadingOverlay) == -1) {
            addView(loadingOverlay);
        }

    }

    final void removeOverlay() {
        if (indexOfChild(loadingOverlay) != -1) {
            removeView(loadingOverlay);
        }

    }

    public void hideImage() {
        imageView.setVisibility(GONE);
    }

    public void hidePreviewTexture() {
        cameraPreviewContainer.setVisibility(GONE);

        if (queueTextureView != null && cameraPreviewContainer.indexOfChild(queueTextureView) != -1) {
            cameraPreviewContainer.removeView(queueTextureView);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void showPreview(Uri uri, File file) {
        showPreview(uri, file, false, null);
    }

    public void showPreview(Uri uri, File file, boolean isVideo, Bitmap bitmap) {
        showPreview(uri, file, isVideo, bitmap, false);
    }

    public void showPreview(Uri uri, File file, boolean isVideo, Bitmap bitmap, boolean includeAudio) {
        showPreview(uri, file, isVideo, bitmap, includeAudio, null);
    }

    public void showPreview(Uri uri, File file, boolean isVideo, Bitmap bitmap, boolean includeAudio, Drawable preview) {
        showPreview(uri, file, isVideo, bitmap, includeAudio, preview, false);
    }

    public void showPreview(Uri uri, File file, boolean isVideo, Bitmap bitmap, boolean includeAudio, Drawable preview, boolean isEditing) {
        showPreview(uri, file, isVideo, bitmap, includeAudio, preview, isEditing, true);
    }

    /**
     * Shows an existing photo or video as the result. In this form the fifth argument is hasAudio
     * and the last includeAudio; the shorter overloads pass their includeAudio as hasAudio and
     * true as includeAudio.
     */
    public void showPreview(Uri uri, File file, boolean isVideo, Bitmap bitmap, boolean hasAudio, Drawable preview, boolean isEditing, boolean includeAudio) {

        // Tells finishCapture whether to hand over a video file or the photo capture.
        mDisplayRotation = isVideo ? 2 : 1;

        showSavedState(true);
        hidePhotoPreviewView();
        hideRecordedPreview();
        clearPreviewState();
        hideVideoControls();
        releasePlayer();
        removeQueueTextureView();

        this.hasAudio = hasAudio;

        // Media shown from outside belongs to the caller, so a discard never deletes it.
        capturedResult = file;
        capturedFile = file;
        keepCapturedFile = true;
        capturedFileSaved = false;

        setLoading(false);

        if (isVideo) {

            hideImage();
            this.includeAudio = includeAudio;

            this.outputVideoFile = file;

            setupQueuePlayer();

        } else {

            // The photo branch builds an already finished capture around the file, so
            // finishCapture and the preview code treat it like one taken here.
            photoUri = uri;
            outputFile = file;
            tempFile = file;

            imageView.setAlpha(0);
            imageView.setVisibility(VISIBLE);

            imageView.loadUriSized(uri, imageView.getWidth(), imageView.getHeight()).setDrawableIfLoaded(preview).loadWithCallback(new CustomImageView.LoadCallback() {

                @Override
                public void onLoaded() {
                    imageView.animate().setDuration(250).alpha(1);
                }

                @Override
                public void onFailed() {

                }
            });

            if (gpuImageView != null) {
                showGpuView();
                gpuImageView.getGPUImage().deleteImage();
                gpuImageView.setImage(uri);
            }

            if (exposureVisible) {
                adjustIcon.setEnabled(exposureVisible);
                adjustIcon.setVisibility(VISIBLE);
                adjustIcon.setAlpha(1);
            }

            int height = getCameraContainerHeight();
            int width = getCameraContainerWidth();

            // In the file branch of processBitmap, the sampleSize and rotation slots reach
            // BitmapUtils.cropToFill, here carrying the container height and width.
            imageTask = new PictureBitmapTask(captureId, getContext(), new Stopwatch(), textureView, height, width, width, height, isRotatedOrientation(), getRotationAngleForPreview(), true, null);
            imageTask.setOutputFile(file);

            orientationHelper = new PictureSaveTask(captureId, getContext(), height, width, maxImageSize, gpuImageEnabled);
            // done is set before the task runs, so a listener added now is answered at once from
            // the file and URI; the task still runs and, with reloadBitmap, decodes the file.
            orientationHelper.done = true;
            orientationHelper.setResult(file, uri);

            // Marked ready with both tasks attached, so finishCapture can hand it to
            // captureCallback like a fresh capture.
            processor = new PictureCapture(captureId, getContext(), pictureSize, previewSize, textureView, height, width, isFrontCamera, maxImageSize, isRotatedOrientation(), getRotationAngleForPreview(), gpuImageEnabled, this, null);
            processor.ready = true;
            processor.setResults(orientationHelper, imageTask);

            // imageTask runs on AsyncTask's default serial executor, the save task on the shared
            // pool.
            imageTask.execute(new Bitmap[0]);
            orientationHelper.executeOnExecutor(executor, (byte[]) null);
            processor.ready = true;

        }

        doneButton.setEnabled(true);
        doneButton.setVisibility(VISIBLE);
        doneButton.setAlpha(1);
    }

    /**
     * Picks the size for a long-over-short ratio. Sideways, an exact match of the quality limits
     * wins at once. Among sizes with the ratio it returns the smallest whose compared side reaches
     * desiredSize, e.g. ratio 1.33, upright, desired 1080: 1440x1080 beats 1920x1440. Otherwise it
     * returns the largest size of the nearest ratio, or null for an empty list.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes, float ratio, int desiredSize) {

        boolean isLandscape = isSidewaysOrientation();

        float ratioSizeRatio = Float.MAX_VALUE;
        Camera.Size ratioSize = null;
        Camera.Size sizeApproximation = null;
        float ratioApproximation = Float.MAX_VALUE;

        int maxWidth = AppConstants.maxWidth;
        int maxHeight = AppConstants.defaultHeight;

        for (Camera.Size size : sizes) {

            float sizeRatio = AppTextUtils.roundToDigits((float) size.width / (float) size.height, 2);

            if (isLandscape && (size.width == maxWidth && size.height == maxHeight)) {
                return size;
            }

            if (ratio == sizeRatio) {

                // For an exact ratio the fallback becomes the largest size with that ratio.
                if (sizeApproximation == null || ratioApproximation != ratio
                        || (size.width > sizeApproximation.width && size.height > sizeApproximation.height)) {
                    sizeApproximation = size;
                    ratioApproximation = sizeRatio;
                }

                // Sideways the width is compared with desiredSize, upright the height.
                int candidate = isLandscape ? size.width : size.height;
                if (desiredSize != -1 && candidate >= desiredSize) {
                    if (ratioSize == null || (isLandscape ? candidate < ratioSize.width : candidate < ratioSize.height)) {
                        ratioSize = size;
                        ratioSizeRatio = sizeRatio;
                    }

                }

            } else {

                // A size of another ratio replaces the fallback only while no exact ratio has been
                // seen, when its ratio is at least as near, and when it is larger in both
                // dimensions or no fallback is held.
                if (Math.abs(ratio - sizeRatio) <= Math.abs(ratio - ratioApproximation) && ratioApproximation != ratio) {
                    if (sizeApproximation == null || (size.width > sizeApproximation.width && size.height > sizeApproximation.height)) {
                        sizeApproximation = size;
                        ratioApproximation = sizeRatio;
                    }

                }

            }

        }

        if (desiredSize != -1 && ratioSize != null && ratioSizeRatio == ratio) {

            return ratioSize;

        } else {
            return sizeApproximation;
        }

    }

    /**
     * MediaRecorder path: reconfigures the camera for video, unlocks it for the recorder, takes
     * the best camcorder profile available with its frame size set to videoSize, and caps the clip
     * at 5000 ms. Returns false without a camera or any profile; prepare failures are only logged.
     */
    private boolean prepareRecorder() {

        if (camera == null)
            return false;

        // Any earlier recorder is freed first, so only one holds the camera.
        releaseRecorder();

        setupCamera(true);

        mediaRecorder = new MediaRecorder();

        try {
            // The camera must be unlocked before MediaRecorder can use it; stopRecording
            // reconnects it afterwards.
            camera.unlock();
        } catch (Exception exception) {
            ErrorLogger.log(exception);
        }

        if (CamcorderProfile.hasProfile(cameraFacing2, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH)) {
            profile = CamcorderProfile.get(cameraFacing2, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH);
        } else if (CamcorderProfile.hasProfile(cameraFacing2, CamcorderProfile.QUALITY_HIGH_SPEED_LOW)) {
            profile = CamcorderProfile.get(cameraFacing2, CamcorderProfile.QUALITY_HIGH_SPEED_LOW);
        } else if (CamcorderProfile.hasProfile(cameraFacing2, CamcorderProfile.QUALITY_HIGH)) {
            profile = CamcorderProfile.get(cameraFacing2, CamcorderProfile.QUALITY_HIGH);
        } else if (CamcorderProfile.hasProfile(cameraFacing2, CamcorderProfile.QUALITY_LOW)) {
            profile = CamcorderProfile.get(cameraFacing2, CamcorderProfile.QUALITY_LOW);
        } else {
            return false;
        }

        profile.videoFrameWidth = videoSize.width;
        profile.videoFrameHeight = videoSize.height;

        mediaRecorder.setCamera(camera);
        mediaRecorder.setOrientationHint(cameraRotation);

        // Sources must be set before setProfile, which sets the output format and encoders.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        mediaRecorder.setProfile(profile);
        mediaRecorder.setMaxDuration(5000);
        mediaRecorder.setVideoFrameRate(30);

        outputVideoFile = FileUtils.newLogVideoFile();

        if (profile.fileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            mediaRecorder.setOutputFile(outputVideoFile.getPath());
        } else {
            mediaRecorder.setOutputFile(outputVideoFile.getPath());
        }

        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {

                // Reaching the 5000 ms cap ends the recording on the main thread like a release.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    MainThreadExecutor.mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            finishVideoRecording();
                        }
                    });

                }

            }
        });

        try {
            mediaRecorder.prepare();
        } catch (Exception exception) {
            ErrorLogger.log(exception);
        }

        return true;
    }

    private void restartCapture() {
        startRecordingFlow(false);
    }

    /**
     * Begins a recording: the button switches to its recording look. On the encoder path clap
     * audio is released first and encoding then starts from the UI thread; otherwise MediaRecorder
     * starts.
     */
    private void startRecordingFlow(boolean isVideoMode) {

        this.isVideoMode = isVideoMode;

        setRecordingState(true);

        if (sDebugMode) {
            finishAsync(result -> CustomCameraView.this.onEncoderReady(result));
        } else {
            startRecordingAsync();
        }
    }

    private void onEncoderReady(AudioDispatcher encoderSpecs) {

        postToUi(() -> { CustomCameraView.this.startEncodingThread(); });

    }

    private void startEncodingThread() {

        // A second start while recording is ignored.
        if (isRecording)
            return;

        new Thread(CustomCameraView.this::encodeFrames).start();
    }

    /**
     * Runs on its own thread. It creates the buffer encoder, fills the buffer pools and prepares
     * the output file, reporting a failure on the UI thread. On success it marks recording, keeps
     * the orientation, creates the FrameAccumulator and queues its start time, so its drains wait
     * behind earlier recordings still finishing.
     */
    private void encodeFrames() {

        Stopwatch stopwatch = new Stopwatch();
        VideoEncoderFromBuffer encoderFromBuffer = new VideoEncoderFromBuffer(this, getFrameDataOutputTemp());
        setupBuffersIfNeeded(cameraSpecs);
        startVideoRecording(encoderFromBuffer);

        boolean failed = encoderFromBuffer.isFailed();

        if (failed) {
            postToUi(() -> CustomCameraView.this.handleEncodeError(encoderFromBuffer));
            return;
        }

        encoderFailure = failed ? 1 : 0;
        recordPhase = 1;

        mDisplayRotation = 2;
        // From here the preview callback submits frames, even before the UI shows the recording.
        isRecording = true;

        savedOrientation = cameraRotation;

        encodeCount = encoderFromBuffer.getOrientation();

        stopwatch.mark("createCacheVideoFile");
        stopwatch.mark("VideoEncoderFromBufferCreate");
        accumulator = new FrameAccumulator(encoderFromBuffer);
        accumulator.outputFile = outputVideoFile;
        stopwatch.mark("accumulatorCreate");

        synchronized (timestamps) {
            timestamps.add(accumulator.startTimeMs);
        }

        MainThreadExecutor.mainHandler.post(() -> CustomCameraView.this.onRecordingStarted(stopwatch));
    }

    private void handleEncodeError(VideoEncoderFromBuffer encoderFromBuffer) {
        ToastUtils.showToast(getContext(), LocalizedStrings.getString(R.string.generic_error_message, new Object[]{encoderFromBuffer.errorCode}));
        stopRecording();
    }

    /**
     * Reconfigures with continuous-video focus, hides the toolbar and starts the 100 ms recording
     * timer.
     */
    private void onRecordingStarted(Stopwatch stopwatch) {
        configureCamera(true, false);
        stopwatch.mark("setupCameraVideo");
        setToolbarIconsVisibility(GONE);
        elapsedTimeText.setText("0:00");
        recordProgress.setProgress(0);
        progressBarContainer.setVisibility(VISIBLE);
        mainHandler.post(timerRunnable);
        updateLabels(true, false, true);
        stopwatch.mark("Finish");
    }

    /**
     * MediaRecorder path: start runs on a new thread, isRecording is set after it returns, and the
     * UI then updates on the main thread.
     */
    private void startRecordingAsync() {

        Stopwatch stopwatch = new Stopwatch();

        stopwatch.mark("startRecording");

        boolean prepareRecorder = prepareRecorder();

        stopwatch.mark("prepareRecorder");

        if (prepareRecorder) {

            mDisplayRotation = 2;

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        mediaRecorder.start();

                        stopwatch.mark("mediaRecorder.start");

                        isRecording = true;

                        MainThreadExecutor.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                setToolbarIconsVisibility(GONE);

                                elapsedTimeText.setText("0:00");
                                recordProgress.setProgress(0);
                                progressBarContainer.setVisibility(VISIBLE);
                                mainHandler.post(timerRunnable);
                                updateLabels(true, false, true);
                                stopwatch.mark("finish");
                            }
                        });
                    }
                }).start();

        }
    }

    /**
     * Hides or shows the capture toolbar as a group; optional controls follow only when their
     * feature is present. Showing also resets alpha to 1 in case animateControlsAlpha had dimmed
     * them.
     */
    private void setToolbarIconsVisibility(int visibility) {

        if (hasFlash)
            flashIcon.setVisibility(visibility);

        closeIcon.setVisibility(visibility);
        controlsView.setVisibility(visibility);
        orientationLockContainer.setVisibility(visibility);
        bottomBar.setVisibility(visibility);

        if (levelView != null) {
            levelView.setVisibility(visibility);
        }

        if (hasOptions()) {
            flashButton.setVisibility(visibility);
        }

        if (autoFocusSupported) {
            autoFocusButton.setVisibility(visibility);
        }

        if (isShutterSoundEnabled()) {
            timerView.setVisibility(visibility);
        }

        if (visibility == VISIBLE) {

            if (hasFlash)
                flashIcon.setAlpha(1f);

            orientationLockContainer.setAlpha(1f);
            bottomBar.setAlpha(1f);
            flashButton.setAlpha(1f);
            closeIcon.setAlpha(1f);
            cameraIcon.setAlpha(1f);
            autoFocusButton.setAlpha(1f);
            controlsView.setAlpha(1f);
            timerView.setAlpha(1f);
        }

        if (hasExtraControls) {
            extraButton.setVisibility(visibility);

            if (visibility == VISIBLE) {
                extraButton.setAlpha(1f);
            }
        }
    }

    /**
     * Does nothing unless recording. It stops MediaRecorder if any, reconnects the camera on the
     * MediaRecorder path, frees the recorder and restores the toolbar. On the encoder path the
     * accumulator is stopped by VideoFinishTask or deleteTempFilesAsync.
     */
    public void stopRecording() {

        try {

            overlayContainer.setVisibility(GONE);

            if (isRecording) {

                isRecording = false;

                try {

                    if (mediaRecorder != null) {
                        // MediaRecorder.stop throws when no valid data was recorded; the error is
                        // only logged.
                        mediaRecorder.stop(); // stop the recording
                    }
                } catch (Exception exception) {
                    ErrorLogger.log(exception);
                }

                if (!sDebugMode) {
                    try {
                        if (camera != null) {
                            camera.reconnect();
                        }
                    } catch (Exception exception) {
                        ErrorLogger.log(exception);
                    }
                }

                releaseRecorder();
                hideRecordingUi();
            }

        } catch (Throwable throwable) {
            ErrorLogger.log(throwable);
        }

    }

    private void hideRecordingUi() {
        progressBarContainer.setVisibility(GONE);
        setToolbarIconsVisibility(VISIBLE);
    }

    private void releaseRecorder() {

        if (mediaRecorder != null) {
            mediaRecorder.reset(); // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
        }

    }

    final void releasePlayer() {

        try {

            if (mediaPlayer != null) {

                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();

                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception exception) {
            ErrorLogger.log(exception);
        }

    }

    /**
     * Stops the queue player rather than pausing it, so it would need preparing again to play; a
     * running recording is discarded.
     */
    public void pausePlayback() {

        if (mediaPlayer != null)
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

        if (isRecording) {
            discardVideoPreview();
        }

        onResume();
    }

    public void resumeCapture() {
        onDestroy();
    }

    /**
     * True while a result image shows or a queue player exists.
     */
    public boolean hasPreviewContent() {

        boolean hasPreviewContent = isImageShowing();

        if (hasPreviewContent)
            return true;

        hasPreviewContent = isPlayerActive();

        if (hasPreviewContent)
            return true;

        return hasPreviewContent;
    }

    /**
     * Reports previewing; every live camera setter uses it to mean the preview is running.
     */
    public boolean isSwitching() {
        return previewing;
    }

    public boolean isImageShowing() {
        return imageView.getVisibility() == VISIBLE;
    }

    public boolean isPlayerActive() {
        return mediaPlayer != null;
    }

    /**
     * One-time teardown of what outlives the camera: timers, the queue and shutter players, the
     * accumulator, native buffer pools, the tooltip and the activity reference. The camera itself
     * is freed by stopCamera.
     */
    public void release() {

        if (isReleased)
            return;

        isReleased = true;

        mFocusHandler.removeCallbacksAndMessages(null);

        cancelCountdownWithToolbar();

        // release player
        releasePlayer();

        try {

            if (player != null) {
                player.stop();
                player.release();
            }

            if (accumulator != null) {
                accumulator.stop();
                accumulator.release();
            }

        } catch (IllegalStateException exception) {
            ErrorLogger.log(exception);
        } catch (Exception exception) {
            ErrorLogger.log(exception);
        }

        // free buffers
        for (ByteBuffer buffer : freeBuffers) {

            if (buffer != null) {
                NativeBufferUtils.freeNativeBuffer(buffer);
            }
        }

        for (ByteBuffer buffer : mCropPool) {

            if (buffer != null) {
                NativeBufferUtils.freeNativeBuffer(buffer);
            }
        }

        callbackBuffers.clear();
        mCropPool.clear();
        freeBuffers.clear();

        // With a running preview this puts the camera back at 0 EV.
        setExposureCompensation(null);

        if (cameraCallback2 != null) {
            cameraCallback2.dismiss();
        }

        setActivity(null);
    }

    /**
     * showText picks the keep label, otherwise the delete label shows; showMask adds the red tint.
     * Once isVideoMode is set, the container's visibility is left as it is.
     */
    private void updateLabels(boolean showContainer, boolean showMask, boolean showText) {

        if (showText) {
            overlayMaskText.setVisibility(VISIBLE);
            overlayMaskDeleteText.setVisibility(INVISIBLE);
        } else {
            overlayMaskText.setVisibility(INVISIBLE);
            overlayMaskDeleteText.setVisibility(VISIBLE);
        }

        overlayMaskRed.setVisibility(showMask ? VISIBLE : INVISIBLE);

        if (!isVideoMode) {
            overlayContainer.setVisibility(showContainer ? VISIBLE : INVISIBLE);
        }

    }

    public void setMaxImageSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    public void postToUi(Runnable r) {
        MainThreadExecutor.mainHandler.post(r);
    }

    /**
     * The preview bitmap from PictureBitmapTask. It is used only with the queue on and shown via a
     * post, where the loading overlay and spinner clear.
     */
    @Override
    public void onBitmapReady(final Bitmap bitmap) {

        boolean enabled = isQueueEnabled;
        if (enabled && (bitmap != null)) {

            this.lastBitmap = bitmap;
            capturedPreview = bitmap;

            imageView.post(() -> showBitmap(bitmap));

            setModeSwitchState(enabled, enabled);

        }

    }

    private void showBitmap(Bitmap bitmap) {

        imageView.setBitmap(bitmap);
        imageView.setVisibility(VISIBLE);
        setLoading(false);
        hideDoneProgress();

    }

    /**
     * The save result from PictureSaveTask. Results from an older capture are dropped. The file
     * becomes the current result and, since it was captured here, is deleted on discard; the
     * bitmap's width and height are kept for the editor, the image reloads from the URI, and the
     * bitmap is recycled.
     */
    @Override
    public void onFinishSavingPictureBitmap(File file, Uri uri, Bitmap bitmap, boolean includeAudio2, Exception exception, long captureId) {

        if (this.captureId != captureId) {
            return;
        }

        this.outputFile = file;
        capturedResult = file;
        capturedFile = file;
        keepCapturedFile = false;
        capturedFileSaved = false;
        lastOrientation = bitmap.getWidth();
        savedHeight = bitmap.getHeight();
        this.photoUri = uri;
        if (imageSize == null) {
            imageSize = ViewUtils.getAlignedSizeUp(mWidth, (float) IMAGE_ASPECT_RATIO_DIVIDEND / IMAGE_ASPECT_RATIO_DIVISOR);
        }
        imageView.loadUriSized(uri, imageSize.width, imageSize.height).clearLoadCallback();
        hideDoneButton = false;
        showPreviewControls();
        updateDoneButton(true);
        bitmap.recycle();

    }

    /**
     * Called by PictureCapture once the camera data is in; registers for the results of both
     * tasks, which answer at once if already done. An error stops here, so no result reaches this
     * view.
     */
    @Override
    public void onPictureProcessed(PictureSaveTask pictureSaveTask, PictureBitmapTask pictureBitmapTask, Throwable error) {

        if (error != null) {
            return;
        }

        pictureSaveTask.addListener(this);
        this.orientationHelper = pictureSaveTask;

        pictureBitmapTask.addListener(this);
        this.imageTask = pictureBitmapTask;

    }

    public boolean isFinishedFlag() {
        return isFinished;
    }

    public boolean isLockedFlag() {
        return isLocked;
    }

    public void setCoverPhoto(boolean isCoverPhotoActivated) {
        isLocked = isCoverPhotoActivated;
    }

    /**
     * Fades the toolbar controls together over 200 ms; extraButton joins only when extra controls
     * exist.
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
     * Sets whether the view uses continuous capture.
     *
     * @param continuousMode A boolean value indicating the desired capture mode.
     */
    public void setContinuousCapture(boolean continuousMode) {
        // Sets tooltipEligible, which enables the capture tooltips and keeps the texture view
        // attached across resets.
        tooltipEligible = continuousMode;
    }

    /**
     * Closes the topmost visible panel.
     *
     * @return true if a panel was closed.
     */
    public boolean handleBackPress() {
        // Checks panels from the filter slider outward and closes the first visible one. A running
        // recording is discarded but false is still returned, so the caller handles back as well.
        try {
            if (seekBarContainer != null && seekBarContainer.getVisibility() == View.VISIBLE) {
                hideFilterControls();
                return true;
            } else if (imageEditorToolbar != null && imageEditorToolbar.getVisibility() == View.VISIBLE) {
                showCameraToolbar();
                return true;
            } else if (captureControls != null && captureControls.getVisibility() == View.VISIBLE) {
                showPreviewControls();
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
            ErrorLogger.log(ex);
        }

        return false;
    }

    /**
     * The preview's size, 0 before the first layout.
     */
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
        // The quality icon container is the bottomBar that setToolbarIconsVisibility hides during
        // recording.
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

        // Applies the saved quality without the toolbar transition.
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
        videoQuality = quality;
        if (cameraSettings != null) {
            cameraSettings.setQuality(videoQuality);
        }

        // Sets the static limits chooseSize aims at; configureCamera may lower them again to the
        // size it picks. hd allows 2880 x 2160 from Pie on and 1600 x 1200 before.
        if ("low".equals(quality)) {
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

        // A user choice also runs the toolbar transition and stops any recording.
        if (animate) {
            showQualityToolbar();
            stopRecording();
        }

        // With the preview running, the camera is reopened so the new limits apply; cameraId -1
        // rebuilds the encoder settings.
        if (isSwitching()) {
            cameraId = -1;
            releaseCamera();
            prepareCamera();
            restartCaptureSession();
            showPreviewControls();
        }
    }

    /**
     * Initializes the clap-to-record feature.
     */
    public void initClapToRecord() {
        audioEnabled = SessionManager.getInstance().isClapToRecord();

        timerView = findViewById(R.id.clap_icon_container);

        clapIconOn = findViewById(R.id.clap_icon_on);
        clapIconOff = findViewById(R.id.clap_icon_off);
        timerView.setOnClickListener(this::onClapIconClicked);

        setClapToRecord(audioEnabled);

        // timerView is the clap icon, shown only with long press on and recording unlocked.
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
            // The toggle runs whatever the permission result is, including a denial.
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
        // Enabling starts listening only while the preview runs; disabling stops it off the UI
        // thread. The choice is saved either way.
        if (enable) {
            clapIconOn.setVisibility(View.VISIBLE);
            clapIconOff.setVisibility(View.GONE);

            if (isSwitching()) {
                startClapDetection();
            }
        } else {
            clapIconOn.setVisibility(View.GONE);
            clapIconOff.setVisibility(View.VISIBLE);

            dismissFinishCallback();
        }

        SessionManager.getInstance().setClapToRecord(enable);
    }

    public void initWhiteBalance() {
        whiteBalanceMode = SessionManager.getInstance().getWhiteBalance();

        // Aliases: controlsView is the white balance icon container, previewIcon its icon and
        // photoOverlayView its toolbar. queueHintView, bottomContainer, recordButtonRing and
        // bottomToolbar are the mode buttons that setOrientation turns.
        controlsView = findViewById(R.id.white_balance_icon_container);
        previewIcon = findViewById(R.id.white_balance_icon);

        whiteBalanceText = findViewById(R.id.white_balance_icon_text_view);

        controlsView.setOnClickListener(this::onWhiteBalanceIconClicked);

        photoOverlayView = findViewById(R.id.white_balance_toolbar);

        whiteBalanceToolbarLayout = findViewById(R.id.white_balance_toolbar_linear_layout);

        whiteBalanceAutoButton = findViewById(R.id.btn_white_balance_auto);
        whiteBalanceAutoButton.setOnClickListener(this::onAutoWhiteBalanceClicked);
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

        // setWhiteBalance always passes animate true, so restoring a known mode here also runs the
        // toolbar transition.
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
        // Adds a button for each supported mode that has none, labelled with its first letter and
        // its capitalized name. Runs only once; when the saved mode only now has a button, it is
        // applied again.
        if (!extraWhiteBalanceInitialized && extraWBs != null && extraWBs.size() > 0) {
            try {
                boolean reapplyWhiteBalance = !whiteBalanceOptions.contains(whiteBalanceMode);

                for (String whiteBalance : extraWBs) {
                    int size = getCameraToolbarButtonSize();

                    if (whiteBalance != null && whiteBalance.trim().length() > 0 && !whiteBalanceOptions.contains(whiteBalance)) {
                        View whiteBalanceItemView = LayoutInflater.from(getContext()).inflate(R.layout.view_camera_toolbar_item, null);

                        TextView iconTextView = whiteBalanceItemView.findViewById(R.id.icon_image_view);
                        TextView descriptorTextView = whiteBalanceItemView.findViewById(R.id.text_view);

                        int length = 1;
                        iconTextView.setText(whiteBalance.substring(0, length).toUpperCase());
                        descriptorTextView.setText(AppTextUtils.capitalizeWords(whiteBalance));

                        whiteBalanceItemView.setOnClickListener(view -> onWhiteBalanceOptionClicked(whiteBalance, view));
                        whiteBalanceToolbarLayout.addView(whiteBalanceItemView, new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
                        whiteBalanceViews.add(whiteBalanceItemView);
                        whiteBalanceOptions.add(whiteBalance);
                    }
                }

                if (reapplyWhiteBalance) {
                    setWhiteBalance(whiteBalanceMode);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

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
        applyWhiteBalance(whiteBalance, true);
    }

    /**
     * Sets the white balance mode and updates its icon.
     *
     * @param whiteBalance The desired white balance mode.
     * @param animate      Whether to also show the white balance toolbar transition.
     */
    public void applyWhiteBalance(String whiteBalance, boolean animate) {
        // Applies to a running preview and saves the choice. Known modes show their drawable,
        // others the first letter, e.g. warm-fluorescent shows W; a one-character or null mode
        // keeps the previous letter.
        try {
            whiteBalanceMode = whiteBalance;

            try {
                if (isSwitching()) {
                    Camera.Parameters params = getCameraParameters();
                    params.setWhiteBalance(whiteBalanceMode);

                    camera.setParameters(params);
                }

                SessionManager.getInstance().setWhiteBalance(whiteBalance);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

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
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hides the white balance toolbar.
     */
    public void hideWhiteBalanceToolbar() {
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
        // Instant close for back presses, without animation.
        if (qualityToolbar != null && qualityToolbar.getVisibility() == View.VISIBLE) {
            qualityToolbar.setVisibility(View.GONE);
            qualityToolbar.setAlpha(0.f);

            resultView.setVisibility(View.VISIBLE);
            resultView.setAlpha(1.f);
        }
    }

    /**
     * progressView is the focus toolbar and overlayView2 its focus-off button; the saved setting
     * is applied without the transition.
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
        // continuousFocusEnabled also steers focusAt's callback and the periodic refocus. On a
        // running preview, focus goes to continuous video when recording and supported, continuous
        // picture otherwise, or auto when off. The setting is saved even when applying threw.
        try {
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
            ErrorLogger.log(ex);
        }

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
        if (player != null) {
            try {
                player.pause();
                player.seekTo(0);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Plays a sound from the assets folder using MediaPlayer.
     *
     * @param soundFileName The name of the sound file to be played.
     */
    private void playSound(String soundFileName) {
        // Players are cached per asset path. A new one prepares asynchronously and plays from the
        // start once ready; a cached one is paused, rewound and started. stopCamera frees the
        // cache.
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
                afd.close();

                // Set looping and prepare the player
                player.setLooping(false);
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
            ErrorLogger.log(ex);
        }
    }

    /**
     * Plays the given player from the beginning.
     *
     * @param player The prepared MediaPlayer instance.
     */
    private static void playFromStart(MediaPlayer player) {
        if (player != null) {
            player.seekTo(0);
            player.start();
        }
    }

    /**
     * Returning false makes MediaPlayer go on to its completion listener.
     */
    private static boolean logMediaError(String sound, MediaPlayer mp, int what, int extra) {
        ErrorLogger.log(new Exception("what[" + what + "] extra[" + extra + "] ringtone[" + sound + "]"));
        return false;
    }

    private void playCountingBeep() {
        final String audioFile = "audio/beep_counting.wav";
        playSound(audioFile);
    }

    private void playStartBeep() {
        final String audioFile = "audio/beep_start.wav";
        playSound(audioFile);
    }

    private void playShutterBeep() {
        playStartBeep();
    }

    /**
     * Gates the countdown and the clap icon: true only with long press on and recording unlocked.
     */
    boolean isShutterSoundEnabled() {
        if (!longPressEnabled) {
            return false;
        }
        return !isRecordingLocked;
    }

    /**
     * Orientation 2 maps to 270 degrees, 4 to 90 and every other value to 0.
     */
    public int getRotationAngleForPreview() {
        return getOrientationOffset(getOrientationForPreview());
    }

    public boolean isLandscapeOrientation(int target) {
        return target == 2 || target == 4;
    }

    public int getOrientationOffset(int orient) {
        if (orient == 2) {
            return 270;
        }
        if (orient == 4) {
            return 90;
        }
        return 0;
    }

    public byte[] getFrameDataOutputTemp() {
        if (mFrameDataOutput == null || mFrameDataOutput.length != cameraSettings.outFrameBytes) {
            mFrameDataOutput = new byte[cameraSettings.outFrameBytes];
        }
        return mFrameDataOutput;
    }

    /**
     * Prepares the encoder's native pools. When lastTapTime differs from the frame byte count,
     * both pools are freed. If not yet built, one output and three input buffers are allocated and
     * parked in the pools.
     */
    public void setupBuffersIfNeeded(EncoderSpecs settings) {
        if (lastTapTime != (long) cameraSettings.outFrameBytes) {
            isQueueRunning = false;
            for (ByteBuffer buffer : freeBuffers) {
                if (buffer != null) {
                    NativeBufferUtils.freeNativeBuffer(buffer);
                }
            }
            for (ByteBuffer buffer : mCropPool) {
                if (buffer != null) {
                    NativeBufferUtils.freeNativeBuffer(buffer);
                }
            }
            freeBuffers.clear();
            mCropPool.clear();
        }

        // With buffersReady set, ten more preview callback buffers go in, using fresh arrays.
        boolean ready = buffersReady;
        if (ready) {
            setupCameraPreviewBuffers(ready);
            buffersReady = ready;
        }

        // Create our buffer pools: pre-allocate one output buffer and three crop buffers
        if (!isQueueRunning) {
            ArrayList<ByteBuffer> out = new ArrayList<>();
            for (int i = 0; i < 1; i++) {
                out.add(obtainOutputBuffer(null, settings));
            }
            for (ByteBuffer buffer : out) {
                recycleOutputBuffer(buffer);
            }
            out.clear();
            for (int i = 0; i < 3; i++) {
                out.add(obtainInputBuffer(null, settings));
            }
            for (ByteBuffer buffer : out) {
                releaseBuffer(buffer);
            }
            out.clear();
            isQueueRunning = true;
        }
    }

    /**
     * Keeps at most 40 spare output buffers and frees the rest.
     */
    public void recycleOutputBuffer(ByteBuffer buf) {
        try {
            if (freeBuffers.size() < 40) {
                freeBuffers.addLast(buf);
            } else {
                NativeBufferUtils.freeNativeBuffer(buf);
            }
        } catch (Exception error) {
            ErrorLogger.log(error);
        }
    }

    /**
     * Reuses a pooled buffer or allocates outFrameBytes natively; frameCount counts the
     * allocations.
     */
    @Override
    public ByteBuffer obtainOutputBuffer(Stopwatch sw, EncoderSpecs settings) {
        ByteBuffer buffer = null;
        if (freeBuffers.size() > 0) {
            try {
                buffer = freeBuffers.remove();
            } catch (Exception error) {
                ErrorLogger.log(error);
            }
        }
        if (buffer == null) {
            buffer = NativeBufferUtils.allocNativeBuffer(settings.outFrameBytes);
            buffer.rewind();
            frameCount++;
        } else {
            buffer.rewind();
        }
        return buffer;
    }

    /**
     * Keeps at most 25 spare input buffers and frees the rest.
     */
    @Override
    public void releaseBuffer(ByteBuffer buffer) {
        try {
            if (mCropPool.size() < 25) {
                mCropPool.addLast(buffer);
            } else {
                NativeBufferUtils.freeNativeBuffer(buffer);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Input buffers are targetFrameBytes long; droppedCount counts fresh allocations, and errors
     * return null.
     */
    @Override
    public ByteBuffer obtainInputBuffer(Stopwatch sw, EncoderSpecs settings) {
        ByteBuffer b = null;
        try {
            if (mCropPool.size() > 0) {
                try {
                    b = mCropPool.remove();
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
            if (b == null) {
                b = NativeBufferUtils.allocNativeBuffer(settings.targetFrameBytes);
                droppedCount++;
            }
            b.rewind();
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return b;
    }

    public LinkedList<ByteBuffer> getTransformOutputPool() {
        return freeBuffers;
    }

    public LinkedList<ByteBuffer> getTransformCropPool() {
        return mCropPool;
    }

    public int getTransformOutputPoolAllocations() {
        return frameCount;
    }

    public int getTransformCropPoolAllocations() {
        return droppedCount;
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Fades the status text in or out over 200 ms, and a shown message hides itself 2 s later.
     * Asking to show while another message is visible fades that one out and shows the new one
     * when it ends. Returns the animator, or null when none was started.
     */
    public Animator animateTextOverlay(final boolean b, final int stringResId) {
        if (mTextVisible == b) {
            /**
             * Already showing a different message: hide it first and show
             * the new one once the fade-out has finished.
             */
            boolean flagReversing = cameraFacing != stringResId;
            if (b && flagReversing) {
                Animator test = animateTextOverlay(!b, stringResId);
                if (test != null) {
                    test.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animateTextOverlay(b, stringResId);
                        }
                    });
                }
            }
            return null;
        }
        mTextVisible = b;
        if (mTextHandler == null) {
            mTextHandler = new Handler();
        }
        // Any pending self-hide is dropped before the new animation.
        mTextHandler.removeCallbacksAndMessages(null);
        if (mTextAnimator != null && mTextAnimator.isRunning()) {
            mTextAnimator.cancel();
        }

        if (b) {
            cameraFacing = stringResId;
            mStatusText.setText(stringResId);
            mStatusText.setVisibility(View.VISIBLE);
        }
        float targetAlpha = b ? 1.0f : 0.0f;

        mTextAnimator = ObjectAnimator.ofFloat(mStatusText, View.ALPHA, new float[]{mStatusText.getAlpha(), targetAlpha});
        mTextAnimator.setDuration(200);
        mTextAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (b) {
                    mTextHandler.postDelayed(() -> hideText(stringResId), 2000);
                } else {
                    mStatusText.setVisibility(View.GONE);
                }
            }

            private void hideText(int id) {
                animateTextOverlay(false, id);
            }
        });
        mTextAnimator.start();
        return mTextAnimator;
    }

    /**
     * Scales the exposure marker in or out over 250 ms from its right-edge pivot; hiding sets it
     * GONE at the end.
     */
    public void setButtonsVisible(boolean b) {
        if (b && continuousMode || !b && !continuousMode) {
            return;
        }
        continuousMode = b;
        if (mButtonsAnimator != null && mButtonsAnimator.isRunning()) {
            mButtonsAnimator.cancel();
        }
        float targetScale = b ? 1.f : 0.f;
        if (b) {
            exposureMarkerContainer.setVisibility(View.VISIBLE);
        }
        mButtonsAnimator = new AnimatorSet();
        mButtonsAnimator.setDuration(250);
        mButtonsAnimator.playTogether(
                ObjectAnimator.ofFloat(exposureMarkerContainer, View.SCALE_X, new float[]{exposureMarkerContainer.getScaleX(), targetScale}),
                ObjectAnimator.ofFloat(exposureMarkerContainer, View.SCALE_Y, new float[]{exposureMarkerContainer.getScaleY(), targetScale})
        );

        /**
         * If the buttons are becoming invisible, add a listener to
         * make sure they get the GONE treatment when the animator finishes.
         */
        if (!b) {
            mButtonsAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    exposureMarkerContainer.setVisibility(View.GONE);
                }
            });
        }
        mButtonsAnimator.start();
    }

    /**
     * Applies only with a running preview and zoom support; the index is not saved here.
     */
    public void setZoom(int progress) {
        if (camera != null && isSwitching() && mZoomSupported) {
            Camera.Parameters params = getCameraParameters();
            params.setZoom(progress);
            camera.setParameters(params);
        }
    }

    /**
     * Shows or hides mExposureControl, only with zoom support and when the state changes. The
     * animated form fades over 250 ms and sets GONE at the end.
     */
    private void animateOptions(final boolean b, boolean animate) {
        if (mZoomSupported && (b && !exposureLocked || !b && exposureLocked)) {
            exposureLocked = b;
            if (b) {
                mExposureControl.setVisibility(View.VISIBLE);
            }
            float targetAlpha = !b ? 0.f : 1.f;
            if (animate) {
                animations = ViewAnimations.animateAlphaPairs(animations, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!b) {
                            mExposureControl.setVisibility(View.GONE);
                        }
                    }
                }, mExposureControl, targetAlpha);
                animations.setDuration(250);
                animations.start();
            } else {
                if (b) {
                    mExposureControl.setAlpha(1.f);
                    mExposureControl.setVisibility(animate ? View.VISIBLE : View.VISIBLE);
                } else {
                    mExposureControl.setAlpha(0.f);
                    mExposureControl.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds one button per scene mode, only on the first call with a non-empty list;
     * isToolbarHidden marks it as built.
     */
    public void setupSceneModeToolbar(List<String> sceneModes) {
        if (!isToolbarHidden && (sceneModes != null && sceneModes.size() > 0)) {
            for (String mode : sceneModes) {
                final int size = getCameraToolbarButtonSize();
                if (mode != null && !TextUtils.isEmpty(mode)) {
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.view_camera_toolbar_item, null);
                    TextView image = (TextView) v.findViewById(R.id.icon_image_view);
                    TextView text = (TextView) v.findViewById(R.id.text_view);
                    image.setText(mode.substring(0, 1).toUpperCase());
                    text.setText(AppTextUtils.capitalizeWords(mode));
                    v.setOnClickListener(vButton -> onSceneModeClick(mode, vButton));
                    mToolbarContainer.addView(v, new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            }
            isToolbarHidden = true;
        }
    }

    private void onSceneModeClick(final String sceneMode, View v) {
        setSceneMode(sceneMode, true);
    }

    /**
     * The mode applies to a running preview and is saved; the label shows its first letter.
     */
    public void setSceneMode(final String sceneMode, boolean animated) {
        if (sceneMode != null) {
            currentFocusMode = sceneMode;
            try {
                if (isSwitching()) {
                    Camera.Parameters params = getCameraParameters();
                    params.setSceneMode(currentFocusMode);
                    camera.setParameters(params);
                }
                SessionManager.getInstance().setSceneMode(currentFocusMode);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            final String letter = sceneMode.substring(0, 1).toUpperCase();
            mSceneLabel.setText(letter);
            if (animated) {
                invalidate();
            }
        }
    }

    public void onResume() {
    }

    /**
     * Passes sensor events to the shared SensorHandler and, while the preview runs, to the level
     * view.
     */
    public void dispatchSensorEvent(SensorEvent event) {
        Activity activity = hostActivity;
        if (activity != null) {
            SensorHandler.getInstance(activity).onSensorChanged(event);
        }
        if (isSwitching() && levelView != null) {
            levelView.onSensorEvent(event);
        }
    }

    // Options with a list of "-values" versus options with a "min-"/"max-" range
    public int getOptionType(String type) {
        if ("iso".equals(type) || "scene-mode".equals(type) || "iso-speed".equals(type)) {
            return MODE_VIDEO;
        } else {
            return MODE_PHOTO;
        }
    }

    public boolean isSliderOption(String s) {
        return s != null &&
                ("contrast".equals(s) || "saturation".equals(s) || "zoom".equals(s) ||
                        "contrast".equals(s));
    }

    /**
     * Checks the raw parameter keys: min- and max- for range options, -values for list options.
     * Without a camera nothing is supported.
     */
    public boolean isOptionSupported(String optionName, int type) {

        Camera camera = this.camera;
        if (camera != null) {
            Camera.Parameters params = getCameraParameters();
            if (MODE_PHOTO == type) {
                return params.get("min-" + optionName) != null && params.get("max-" + optionName) != null;
            } else if (MODE_VIDEO == type) {
                return params.get(optionName + "-values") != null;
            }
        }
        return false;
    }

    /**
     * flashButton is the options container; buildOptions hides it when no option is supported.
     */
    public void setupOptionsButton() {
        flashButton = findViewById(R.id.custom_options_container);
        flashButton.setVisibility(VISIBLE);

        CustomCameraView self = this;
        flashButton.setOnClickListener(
                v -> self.showOptionsDialog(v)
        );
    }

    /**
     * Rebuilds the option list from the open camera and reloads the saved slider values into a new
     * extraParams. When no option is supported, keys and labels keep their earlier contents.
     */
    private void buildOptions() {
        extraParams = new HashMap<>();
        final ArrayList<String> strings = new ArrayList<>();
        for (String p : EXPOSURE_PARAM_NAMES) {
            if (isOptionSupported(p, getOptionType(p))) {
                strings.add(p);
            }
        }

        int index = 0;
        if (strings.size() > 0) {
            exposureParamKeys = new String[strings.size()];
            sOptionLabels = new String[strings.size()];
            for (String s : strings) {
                exposureParamKeys[index] = s;
                sOptionLabels[index] = AppTextUtils.capitalizeWords(s.replaceAll("-", " "));
                if (isSliderOption(s)) {
                    synchronized (extraParams) {
                        Integer val = SessionManager.getInstance().getCameraSetting(s);
                        extraParams.put(s, val);
                    }
                }
                index++;
            }
        }
        if (!hasOptions()) {
            flashButton.setVisibility(View.GONE);
        }
        hideScheduled = true;
    }

    public boolean hasOptions() {
        return exposureParamKeys != null && exposureParamKeys.length > 0;
    }

    /**
     * List options open a list dialog and range options a slider dialog.
     */
    private void showOptionsDialog(View v) {
        if (!hideScheduled) {
            buildOptions();
        }
        if (hostActivity != null) {
            if (hasOptions()) {
                DialogUtils.showListDialog(hostActivity, LocalizedStrings.getString(R.string.more_options),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String key = exposureParamKeys[which];
                                String value = sOptionLabels[which];
                                if (getOptionType(key) == MODE_VIDEO) {
                                    showListDialog(key, value);
                                } else if (getOptionType(key) == MODE_PHOTO) {
                                    showSliderDialog(key, value);
                                }
                                dialog.dismiss();
                            }
                        }, sOptionLabels);
            } else {
                DialogUtils.showMessage(getContext(), "Operation not supported");
            }
        }
    }

    /**
     * The choices come from the comma-separated -values string and apply only while the preview
     * runs; they are not saved.
     */
    private void showListDialog(final String key, String title) {
        if (hostActivity != null) {
            Camera.Parameters params = getCameraParameters();
            String stringVals = params.get(key + "-values");
            if (stringVals != null) {
                final String[] vals = stringVals.split(",");
                DialogUtils.showListDialog(hostActivity, title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isSwitching()) {
                                    Camera.Parameters params = getCameraParameters();
                                    params.set(key, vals[which]);
                                    camera.setParameters(params);
                                }
                            }
                        }, vals);
            }
        }
    }

    /**
     * Range from min- and max-, with fractions cut off, e.g. -6.0 becomes -6; the current value
     * defaults to the minimum when unset. Each change applies live, and slider options are also
     * saved and replayed by configureCamera.
     */
    private void showSliderDialog(final String key, String title) {
        if (hostActivity != null) {
            final Camera.Parameters params = getCameraParameters();
            String curVal = params.get(key);
            String minValue = params.get("min-" + key);
            String maxValue = params.get("max-" + key);
            if (minValue != null && maxValue != null) {
                minValue = minValue.contains(".") ? minValue.split("\\.")[0] : minValue;
                maxValue = maxValue.contains(".") ? maxValue.split("\\.")[0] : maxValue;
                int minInt = Integer.parseInt(minValue);
                int maxInt = Integer.parseInt(maxValue);
                int current = TextUtils.isEmpty(curVal) ? minInt : Integer.parseInt(curVal);
                final boolean apply = isSliderOption(key);
                DialogUtils.showSliderDialog(hostActivity, title, current, minInt, maxInt,
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (isSwitching()) {
                                    Camera.Parameters params = getCameraParameters();
                                    params.set(key, progress);
                                    CustomCameraView.this.camera.setParameters(params);
                                }
                                if (apply) {
                                    SessionManager.getInstance().setCameraSetting(key, Integer.valueOf(progress));
                                    synchronized (extraParams) {
                                        extraParams.put(key, Integer.valueOf(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        }, new FinishCallback() {
                            @Override
                            public void onFinish(Object value) {
                                applyValue((Integer) value);
                            }

                            public void applyValue(Integer result) {
                                if (isSwitching()) {
                                    Camera.Parameters params = getCameraParameters();
                                    params.set(key, result.intValue());
                                    camera.setParameters(params);
                                }
                                if (apply && result != null) {
                                    SessionManager.getInstance().setCameraSetting(key, result);
                                    synchronized (extraParams) {
                                        extraParams.put(key, result);
                                    }
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Refocuses at the last touch, or at the frame centre when none was made; the centre is
     * computed once.
     */
    public void updateFocusArea() {
        final Float left = cropLeft, top = cropTop, right = cropRight, bottom = cropBottom;
        if (left == null || top == null || right == null || bottom == null) {
            if (mFocusArea == null) {
                mFocusArea = new Rect();
                textureView.getGlobalVisibleRect(mFocusArea);
                focusX = mWidth / 2;
                focusY = mHeight / 2 + mPreviewTopOffset;
                mFocusCenterX = focusX;
                dragOffset = focusY;
            }
            focusAt(focusX, focusY, mFocusCenterX, dragOffset);
        } else {
            focusAt(left, top, right, bottom);
        }
    }

    public void stopFocusTimer() {
        if (isReleased) {
            return;
        }
        if (continuousFocusEnabled) {
            mFocusHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each call pushes the refocus 1.5 s further out, so it runs once calls stop arriving.
     */
    public void handleSensorEvent(SensorEvent event) {
        if (isReleased) {
            return;
        }
        if (continuousFocusEnabled) {
            mFocusHandler.removeCallbacksAndMessages(null);
            mFocusHandler.postDelayed(this::updateFocusArea, 1500);
        }
    }

    public void onPause() {

    }

    public void setCameraStateListener(RecordingListener b) {
        listener = b;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setOrientationListener(OrientationProvider listener) {
        mOrientationListener = listener;
    }

    /**
     * Maps Surface rotation constants to degrees; unknown values count as 0.
     */
    private int toDegrees(int screenOrient) {
        switch (screenOrient) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public void onDestroy() {

    }

    /**
     * Drops what the previous preview left on screen: the image view's media and the last bitmap.
     */
    private void clearPreviewState() {
        if (imageView != null) imageView.clearMedia();
        lastBitmap = null;
    }

    /**
     * Shows the flash toolbar in place of the camera toolbar.
     */
    private void showFlashToolbar() {
        if (flashToolbar != null) {
            ViewAnimations.crossFade(cameraToolbar, flashToolbar);
        }
    }

    /**
     * Hides the flash toolbar and brings the camera toolbar back.
     */
    private void hideFlashToolbar() {
        if (flashToolbar != null) {
            flashToolbar.setAlpha(0.f);
            ViewAnimations.crossFade(flashToolbar, cameraToolbar);
        }
    }

    /**
     * isSwitching() reports previewing, so marking a switch makes the next stopCamera stop the
     * running preview (completeSwitch) before the camera is released.
     */
    void setSwitching(boolean switching) {
        previewing = switching;
    }

    /**
     * Stops a running preview before the camera is released. The texture view stays attached, so
     * the next surface reopens the camera at once.
     */
    private void completeSwitch(boolean previewRunning) {
        if (previewRunning) {
            stopPreviewInternal(false, true);
        }
    }

    /**
     * The record button parts found by init are the views the recording code drives: the start
     * container is the camera overlay, the stop container the recording overlay, the round icon
     * the capture hint, the start text shows the countdown, and the video progress bar the
     * recording progress.
     */
    private void initRecordControls() {
        cameraOverlayView = startRecordContainer;
        overlayView = stopRecordContainer;
        captureHintView = roundRecIcon;
        countdownText = startRecordText;
        recordProgress = videoProgressBar;
        mCameraIcon = cameraIcon;
    }

    /**
     * Wires the preview toolbar: the done and adjust buttons, the trash icon (discard) and the
     * select icon (keep the result and capture again).
     */
    private void initPreviewControls() {
        // The preview toolbar and its select icon are the controls bar and done button that
        // setupTouchListeners wires; the select icon's own handler below replaces the done action.
        controlsBar = imagePreviewToolbar;
        doneButton = selectIcon;
        doneButton2 = selectIconText;
        setupTouchListeners();
        // Discard: the listener sees the result first. A file captured here and not handed over is
        // deleted; media shown from outside is only forgotten. A fresh session follows.
        trashIcon.setOnTouchListener(new AlphaDimmingView(trashIcon) {
            @Override
            public void onTap() {
                if (trashClickListener != null)
                    trashClickListener.onClick(capturedResult, capturedFile);
                if (captureMode == 2) {
                    releasePlayer();
                    stopRecording();
                }
                if (capturedFile != null) {
                    if (!keepCapturedFile && !capturedFileSaved) {
                        capturedFile.delete();
                        capturedFile = null;
                    } else {
                        capturedFile = null;
                    }
                }
                capturedResult = null;
                capturedPreview = null;
                restartCaptureSession();
            }
        });
        // Keep and continue. When the result file has not arrived yet, a worker waits up to 50 x
        // 100 ms = 5 s under the loading overlay, then hands over whatever exists.
        selectIcon.setOnTouchListener(new AlphaDimmingView(selectIcon) {
            @Override
            public void onTap() {
                if (capturedResult == null) {
                    addOverlay();
                    (new Thread(this::waitForCameraThenStart)).start();
                } else {
                    restartCaptureFlow();
                }
            }

            private void waitForCameraThenStart() {
                try {
                    for (int attempts = 0; capturedResult == null && attempts < 50; attempts++) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    postToUi(this::finishCameraSetup);
                }
            }

            private void finishCameraSetup() {
                removeOverlay();
                restartCaptureFlow();
            }
        });
    }

    /**
     * Hands the current result over and goes straight back to a live capture session.
     */
    void restartCaptureFlow() {
        finishCapture();
        restartCaptureSession();
    }

    private void initEditorControls() {
        setupCaptureButtons();
        setupFilterControls();
    }

    /**
     * The scene mode toolbar starts hidden; its buttons are built from the camera's supported modes
     * by setupSceneModeToolbar.
     */
    private void setupSceneModes() {
        sceneModeToolbar.setVisibility(GONE);
    }

    /**
     * The option toolbars (quality, white balance, focus, scene mode) swap places with the camera
     * toolbar, which the toolbar code calls resultView; the top toolbar is the header.
     */
    private void initToolbarButtons() {
        resultView = cameraToolbar;
        headerView = topToolbar;
        mSceneLabel = sceneModeLabel;
        initQualityOptions();
        initWhiteBalance();
        initFocusMode();
        initClapToRecord();
    }

    /**
     * The image preview and its toolbar found by init are the image view and capture controls the
     * preview code drives.
     */
    private void initPreviewOverlays() {
        imageView = imagePreview;
        captureControls = imagePreviewToolbar;
    }

    /**
     * Clears the way for a countdown: the toolbar icons are hidden and clap detection stops while
     * the timer runs. cancelCountdown undoes both.
     */
    private void prepareForCountdown() {
        setToolbarIconsVisibility(View.GONE);
        dismissFinishCallback();
    }

    private void setCountdownOverlayAlpha(float alpha) {
        cameraOverlayView.setAlpha(alpha);
    }

    /**
     * Stops the queued video: its player is released and its texture view removed.
     */
    public void stopQueue() {
        releasePlayer();
        removeQueueTextureView();
    }

    private boolean isQueueActive() {
        return isQueueEnabled;
    }

    /**
     * Pictures from the front camera are mirrored, as the preview shows them.
     */
    private boolean shouldMirrorPicture() {
        return isFrontCamera;
    }

    /**
     * While a picture is being taken the capture icon shows unselected and takes no taps;
     * refreshControls restores it.
     */
    private void updateCaptureState(boolean capturing) {
        setModeSwitchState(!capturing, !capturing);
    }

    private void refreshControls() {
        setModeSwitchState(true, true);
    }

    private void onPictureRequested() {
        if (captureCallback != null) {
            captureCallback.onCaptureStart();
        }
    }

    /**
     * Marks the session finished, so the next tap on the controls bar restarts it.
     */
    private void onCaptureFinished() {
        isFinished = true;
        capturedFileSaved = true;
    }

    /**
     * Frees what the camera's users hold before the camera itself is released: the recorder and
     * the queue player.
     */
    private void releaseResources() {
        releaseRecorder();
        releasePlayer();
    }

    /**
     * Shows or removes the loading overlay.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            addOverlay();
        } else {
            removeOverlay();
        }
    }

    public void releaseCamera() {
        stopCamera();
    }

    /**
     * Stops the camera preview while keeping the camera and its texture view, so the preview can
     * resume without reopening the camera.
     */
    public void pausePreview(boolean pause) {
        if (!pause) {
            return;
        }
        try {
            if (camera != null && previewing) {
                camera.stopPreview();
                previewing = false;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void startPreview() {
        startPreview(true);
    }

    /**
     * Restarts the live camera session when start is true.
     */
    public void startPreview(boolean start) {
        if (start) {
            restartCaptureSession();
        }
    }

    public void openCamera() {
        restartCaptureSession();
    }

    public void closeCamera() {
        closeCamera(false);
    }

    /**
     * Releases the camera; with removeTextureView the preview view is taken out as well.
     */
    public void closeCamera(boolean removeTextureView) {
        stopCamera();
        if (removeTextureView) {
            removePreviewTextureView();
        }
    }

    public void setCameraPaused(boolean paused) {
        isPaused = paused;
        if (paused) {
            stopCamera();
        } else {
            restartCaptureSession();
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Restarts a live camera stopped by stopSwitching.
     */
    public void restartSwitching() {
        restartCaptureSession();
    }

    public void stopSwitching() {
        stopSwitching(false);
    }

    /**
     * Stops the live camera; while the modal stays open the texture view is kept so the camera can
     * come back in place.
     */
    public void stopSwitching(boolean modalOpen) {
        closeCamera(!modalOpen);
    }

    public void cancelSwitch() {
        stopCamera();
    }

    /**
     * Cancels a pending countdown and drops a recording in progress.
     */
    public void cancelCapture() {
        cancelCountdownWithToolbar();
        if (isRecording) {
            discardVideoPreview();
        }
    }

    /**
     * Leaves the preview of a captured result and returns to the live camera.
     */
    public void closePreview() {
        restartCaptureSession();
    }

    public boolean isGalleryVisible() {
        return galleryButton != null && galleryButton.getVisibility() == VISIBLE;
    }

    /**
     * Brings the camera back after it was covered: a shown result resumes its playback, otherwise
     * the live session restarts.
     */
    public void restore() {
        if (hasPreviewContent()) {
            resumePlayback();
        } else {
            restartCaptureSession();
        }
    }

    /**
     * Starts the camera preview once the view is on screen; showControls sets the buttons'
     * visibility.
     */
    public void setCapturePreview(boolean visible, boolean showControls) {
        startPreview(visible);
        setButtonsVisible(showControls);
    }

    /**
     * The trash listener receives capturedResult and capturedFile, in that order.
     */
    public interface FileClickListener {
        void onClick(File tempFile, File file);
    }

    /**
     * onShow follows a session reset; onHide follows a stopped preview or a destroyed surface.
     */
    public interface RecordingListener {
        void onShow();

        void onHide();
    }

    public interface OrientationProvider {
        int getCurrentOrientation();
    }

    public interface CameraCallback {

        void onComplete();

        void onTaskSucceeded(VideoFinishTask task);

        void onTaskFailed(Throwable e);
    }

    /**
     * Callbacks for one still capture: start, picture ready, saved file and URI with bitmap and
     * ids, or an error; onClose when the close button is tapped.
     */
    public interface CaptureCallback {

        void onCaptureStart();

        void onPictureReady(PictureCapture controller);

        void onPhotoSaved(File file, Uri uri, Bitmap bitmap, int width, int height, int rotation);

        void onCaptureError(Exception e);

        void onClose();
    }

    /**
     * Touch feedback for icon buttons: 70% alpha on press, full alpha on release; subclasses
     * implement onTap.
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

    public interface OffsetProvider {
        int getOffset();
    }

    /**
     * Result of VideoFinishTask: mirrored carries the failure flag and rotation the media type
     * code.
     */
    private static class CaptureParams {
        File file;
        Uri uri;
        Bitmap bitmap;
        int width;
        int height;
        int rotation;
        boolean mirrored;
    }

    private static class CaptureResult {
        File file;
        Uri uri;
        Bitmap bitmap;
        Exception error;
    }

    public interface ValueProvider {
        int getValue();
    }

    public static class UnsupportedCameraPreviewSizeException extends Exception {
    }

    public static class UnsupportedCameraPictureSizeException extends Exception {
    }

    /**
     * Draws a 1 dp stroked circle at a chosen point. The radius is set from the value reported to
     * onSpringUpdate(), not by startAnimation().
     */
    public static class PhotoViewCircle extends View implements com.facebook.rebound.SpringListener {
        private Paint paint;
        private int radius;
        private com.facebook.rebound.Spring spring;
        private boolean visible = false;
        private float centerX = 0.0F;
        private float centerY = 0.0F;
        /**
         * Each circle has its own spring system.
         */
        private com.facebook.rebound.SpringSystem springSystem = com.facebook.rebound.SpringSystem.create();

        public PhotoViewCircle(Context context) {
            super(context);
            init();
        }

        private void init() {
            paint = new Paint();
            paint.setColor(ResourceUtils.getColor(R.color.camera_components_color));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ScreenUtils.dpToPx(getContext(), 1));
            paint.setAntiAlias(true);
            paint.setDither(true);
            visible = false;
            spring = springSystem.createSpring();
            spring.addListener(this);
            spring.setCurrentValue(0.0).setAtRest();
        }

        /**
         * The spring runs from 0 to 100, so the circle grows to a 100 px radius; visible is the
         * caller's previewing flag.
         */
        public void startAnimation(boolean visible, float x, float y) {
            this.visible = visible;
            this.centerX = x;
            this.centerY = y;
            spring.setCurrentValue(0.0, true).setEndValue(100.0);
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (visible) {
                canvas.drawCircle(centerX, centerY, radius, paint);
            }
        }

        @Override
        public void onSpringUpdate(com.facebook.rebound.Spring source) {
            radius = (int) source.getCurrentValue();
            invalidate();
        }

        @Override
        public void onSpringAtRest(com.facebook.rebound.Spring source) {

        }

        @Override
        public void onSpringActivate(com.facebook.rebound.Spring source) {

        }

        @Override
        public void onSpringEndStateChange(com.facebook.rebound.Spring source) {

        }
    }

    /**
     * Captures the GPU-filtered image off the UI thread and saves it into outputFile when given;
     * otherwise into a new file that replaces the view's outputFile, whose old file is deleted. It
     * then shows the image and returns to the camera toolbar.
     */
    private class FilteredImageSaveTask extends AsyncTask<GPUImageView, Void, File> {
        private Context context;
        private File outputFile;

        public FilteredImageSaveTask(Context context, File outputFile) {
            this.context = context;
            this.outputFile = outputFile;
        }

        protected void showSavedImage(File file) {
            if (file != null) {
                if (outputFile == null) {
                    if (CustomCameraView.this.outputFile != null) {
                        CustomCameraView.this.outputFile.delete();
                    }
                    CustomCameraView.this.outputFile = file;
                    photoUri = Uri.fromFile(file);
                }
                gpuImageView.getGPUImage().deleteImage();
                gpuImageView.setImage(file);
                gpuImageView.requestRender();
                imageView.loadFile(file)
                        .enableTransition()
                        .loadWithCallbackFull(new CustomImageView.LoadCallback() {
                            @Override
                            public void onLoaded() {
                                gpuImageView.setVisibility(GONE);
                                removeOverlay();
                                showCameraToolbar();
                            }

                            @Override
                            public void onFailed() {

                            }
                        }, false, true);
            }
        }

        protected File renderToFile(GPUImageView... uri) {
            try {
                Bitmap bm = uri[0].capture();

                File destImage;
                if (outputFile != null) {
                    FileUtils.saveBitmapAsJpeg(context, bm, outputFile);
                    destImage = outputFile;
                } else {
                    destImage = FileUtils.saveBitmapWithQuality(context, bm, 100);
                }
                return destImage;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // onCaptureError is called from the background thread here.
                if (captureCallback != null) {
                    captureCallback.onCaptureError(ex);
                }
                return null;
            }
        }

        @Override
        protected File doInBackground(GPUImageView... param) {
            return renderToFile(param);
        }

        @Override
        protected void onPostExecute(File file) {
            showSavedImage(file);
        }
    }

    /**
     * Turns JPEG bytes into a scaled, rotated bitmap and a JPEG file at quality 85, or reuses a
     * result set beforehand and optionally reloads its bitmap. Each listener gets the result once;
     * one added after completion is answered at once.
     */
    public static class PictureSaveTask extends AsyncTask<byte[], Integer, CaptureResult> {

        boolean reloadBitmap;
        int rotation;
        long timestamp;
        public boolean done;
        CaptureResult result;
        HashSet<CameraStateListener> listeners = new HashSet<>();
        private Context context;
        private int width;
        private int height;
        public final boolean mirrored;

        public PictureSaveTask(long timestamp, Context context, int width, int height, int rotation, boolean reloadBitmap) {
            this(timestamp, context, width, height, rotation, reloadBitmap, false);
        }

        public PictureSaveTask(long timestamp, Context context, int width, int height, int rotation, boolean reloadBitmap, boolean mirrored) {
            this.timestamp = timestamp;
            this.context = context;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.reloadBitmap = reloadBitmap;
            this.mirrored = mirrored;
        }

        public void setResult(File file, Uri uri) {
            result = new CaptureResult();
            result.file = file;
            result.uri = uri;
        }

        public void addListener(CameraStateListener listener) {
            if (done) {
                try {
                    listener.onFinishSavingPictureBitmap(result.file, result.uri, result.bitmap, mirrored, result.error, timestamp);
                } catch (Throwable ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(CameraStateListener listener) {
            try {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            } catch (Throwable ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Runs on the UI thread through onPostExecute; done is set before listeners run, so any
         * added from then on are answered immediately.
         */
        protected void onResult(CaptureResult result) {
            this.result = result;
            done = true;
            synchronized (listeners) {
                for (CameraStateListener listener : listeners) {
                    if (listener != null) {
                        listener.onFinishSavingPictureBitmap(result.file, result.uri, result.bitmap, mirrored, result.error, timestamp);
                    }
                }
                listeners.clear();

            }
        }

        protected CaptureResult encodeJpeg(byte[]... param) {
            CaptureResult captureResult = new CaptureResult();
            FileOutputStream out = null;

            try {
                if (result == null) {
                    byte[] data = param[0];

                    Stopwatch sw = new Stopwatch();
                    // width, height and rotation go straight to FileUtils.decodeScaledBytes.
                    captureResult.bitmap = FileUtils.decodeScaledBytes(sw, data, width, height, rotation);

                    captureResult.file = FileUtils.newLogImageFile();
                    sw.mark("createGalleryImageFile");
                    captureResult.uri = Uri.fromFile(captureResult.file);
                    sw.mark("uri");

                    out = new FileOutputStream(captureResult.file);
                    captureResult.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

                    sw.mark("compress");
                } else {
                    captureResult = result;

                    long now = System.currentTimeMillis();

                    if (reloadBitmap) {
                        captureResult.bitmap = BitmapFactory.decodeFile(result.file.getAbsolutePath());
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
                ErrorLogger.log("Error saving custom camera picture", ex);
                captureResult.error = ex;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        ErrorLogger.log("Error closing stream", ex);
                    }
                }
            }
            return captureResult;
        }

        @Override
        protected CaptureResult doInBackground(byte[]... param) {
            return encodeJpeg(param);
        }

        @Override
        protected void onPostExecute(CaptureResult result) {
            onResult(result);
        }
    }

    /**
     * Created per encoder recording and fed by the preview callback. stop waits for frames in
     * flight, shuts the executors down and drains the encoder; release closes the encoder and
     * removes this accumulator's start time from timestamps.
     */
    public class FrameAccumulator {
        private LinkedList<androidx.core.util.Pair<byte[], Long>> pendingFrames = new LinkedList<>();
        VideoEncoderFromBuffer encoder;
        Object lock = new Object();
        File outputFile;
        boolean closed;
        boolean stopping;
        boolean stopped = false;
        ExecutorService processExecutor;
        ExecutorService frameExecutor;
        ExecutorService encodeExecutor;
        ExecutorService finishExecutor;
        boolean keepRunning = true;
        AtomicInteger pendingCount = new AtomicInteger();
        /**
         * The key this accumulator waits on in timestamps before draining.
         */
        long startTimeMs;
        boolean failed;

        public FrameAccumulator(VideoEncoderFromBuffer videoEncoder) {
            this.startTimeMs = System.currentTimeMillis();
            this.encoder = videoEncoder;
        }

        public void setKeepRunning(boolean keepRunning) {
            this.keepRunning = keepRunning;
        }

        // Each frame passes three stages: encode, queue into the encoder, then drain the output.
        public void submitFrame(final byte[] buffer, final long frameTimeMs, final Camera camera) {
            // Frames arriving after release are dropped.
            if (closed){
                return;
            }
            // Counted before scheduling, so stop sees the frame as in flight from now on.
            final int currentCount = pendingCount.incrementAndGet();
            if (finishExecutor == null) {
                finishExecutor = Executors.newSingleThreadExecutor();
            }
            if (frameExecutor == null) {
                // Two encode threads on 8.1 and later with more than 3 cores, one otherwise.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) && DeviceUtils.getCpuCount() > 3) {
                    frameExecutor = Executors.newFixedThreadPool(2);
                } else {
                    frameExecutor = Executors.newSingleThreadExecutor();
                }
            }
            if (encodeExecutor == null) {
                encodeExecutor = Executors.newSingleThreadExecutor();
            }
            if (processExecutor == null) {
                processExecutor = Executors.newSingleThreadExecutor();
            }

            // The frame future's result is itself the encoder's future, which queueEncodedFrame
            // waits on.
            final Future frameFuture = frameExecutor.submit(() -> encodeFrame(buffer));
            final Future end = processExecutor.submit(() -> queueEncodedFrame(frameFuture, frameTimeMs));

            finishExecutor.submit(() -> {
                drainWhenReady(end, frameTimeMs, currentCount);
            });
        }

        /**
         * Returns the encoder's own future, or null when scheduling failed; queueEncodedFrame then
         * fails on it and logs.
         */
        private Future encodeFrame(byte[] buffer) throws Exception {
            Future<ByteBuffer> encodeFuture;
            try {
                android.os.Process.setThreadPriority(-17);
                encodeFuture = encoder.encodeFrameAsync(buffer, CustomCameraView.this, encodeExecutor, pendingCount.get());
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                encodeFuture = null;
            }
            return encodeFuture;
        }

        /**
         * Blocks until the frame is encoded, then queues it at its timestamp. processExecutor has
         * one thread, so frames are queued in submit order.
         */
        private Boolean queueEncodedFrame(Future frameFuture, long frameTimeMs) throws Exception {
            ByteBuffer byteBuffer = null;
            Boolean result = false;

            try {
                android.os.Process.setThreadPriority(5);
                byteBuffer = (ByteBuffer) ((Future) frameFuture.get()).get();

                result = encoder.queueFrame(CustomCameraView.this, byteBuffer, frameTimeMs, cameraId);
                return result;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                // A buffer the encoder did not take is handed back
                if ((!result) && ((byteBuffer != null))) {
                    recycleOutputBuffer(byteBuffer);
                }
            }
            return false;
        }

        /**
         * Runs only for frames that were queued. It waits in 10 ms steps, up to 10 s, until this
         * accumulator's start time heads timestamps, so an earlier recording still finishing
         * drains first. pendingCount drops in finally whatever happens.
         */
        private void drainWhenReady(Future end, long frameTimeMs, int frameIndex) {
            long startMs = System.currentTimeMillis();
            try {
                android.os.Process.setThreadPriority(14);
                if ((Boolean) end.get()) {
                    int sleepMs = 0;
                    try {
                        // Wait until this accumulator is the first in line, at most 10 seconds
                        while (true) {
                            if (timestamps.getFirst() != startTimeMs) {
                                ThreadUtils.sleepOffMainThread(10L);
                                sleepMs = sleepMs + 10;
                                if (sleepMs < 10000) {
                                    continue;
                                } else {
                                    break;
                                }
                            }
                            break;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    encoder.drainVideoOutput(frameTimeMs, 50000L, -1L);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                pendingCount.decrementAndGet();
            }
        }

        /**
         * Flushes: it waits up to 10 s for frames in flight, shuts the executors down in pipeline
         * order with 30 s each, drains the remaining output and resets the encoder. Any throwable
         * marks failed and reports onTaskFailed.
         */
        public void stop() throws InterruptedException {
            if (stopping) {
                return ;
            }

            if (cameraCallback != null) {
                cameraCallback.onComplete();
            }

            try {
                stopping = true;
                boolean encodeRequested = false;
                setKeepRunning(encodeRequested);
                int time = 0;
                int pending = pendingCount.get();
                while (pendingCount.get() > 0) {
                    time = time + 5;
                    Thread.sleep(5);
                    if (time > 10000) {
                        break;
                    }
                }
                if (encodeExecutor != null) {
                    encodeExecutor.shutdown();
                    encodeExecutor.awaitTermination(30, TimeUnit.SECONDS);
                    encodeExecutor = null;
                }

                if (frameExecutor != null) {
                    frameExecutor.shutdown();
                    frameExecutor.awaitTermination(30, TimeUnit.SECONDS);
                    frameExecutor = null;
                }

                if (processExecutor != null) {
                    processExecutor.shutdown();
                    processExecutor.awaitTermination(30, TimeUnit.SECONDS);
                    processExecutor = null;
                }

                if (finishExecutor != null) {
                    finishExecutor.shutdown();
                    finishExecutor.awaitTermination(30, TimeUnit.SECONDS);
                    finishExecutor = null;
                }

                encoder.drainVideoOutput(0L, 600000L, 600000L);

                encoder.reset();
                stopped = true;
            } catch (Throwable ex) {
                failed = true;
                if (cameraCallback != null) {
                    cameraCallback.onTaskFailed(ex);
                }
            }
        }

        /**
         * Closes once: later frames are refused and the encoder's recording stops. poll removes
         * the head of timestamps, the entry of the oldest accumulator still listed.
         */
        public void release() {
            if (closed) {
                return;
            }
            if (!closed) {
                closed = true;
            }
            long startMs = System.currentTimeMillis();
            synchronized (lock) {
                long ms = System.currentTimeMillis() - startMs;
                Log.i("craft", "CustomCameraView.accumulator.close " + ms + " accumulatorCounter:" + pendingCount.get());
            }
            try {
                encoder.stopRecording();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                if (!failed && cameraCallback != null) {
                    cameraCallback.onTaskFailed(ex);
                }
            }
            synchronized (timestamps) {
                timestamps.poll();
            }
        }

        public int getPendingCount() {
            synchronized (accumulator.pendingFrames) {
                return accumulator.pendingFrames.size();
            }
        }
    }

    /**
     * A looper thread on which the camera is opened, so Camera callbacks land on this thread and
     * not the UI thread. Callers must hold this object's monitor around openCameraAndWait and
     * stopPreview, since both wait on it until the posted work signals.
     */
    private static class CameraHandlerThread extends HandlerThread {
        Camera camera;
        Handler handler = null;
        int facing;

        CameraHandlerThread(int facing) {
            super("CameraHandlerThread");
            this.facing = facing;
            start();
            // getLooper blocks until the started thread has its looper, so the handler can be
            // created right away.
            handler = new Handler(getLooper());
        }

        synchronized void signalWaiter() {
            notify();
        }

        /**
         * Opens the first camera with the facing, or returns null when none has it.
         */
        private Camera openCamera(int cameraFacing) {
            Camera camera = null;
            Camera.CameraInfo info = new Camera.CameraInfo();
            int ncameras = Camera.getNumberOfCameras();

            for (int i = 0; i < ncameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == cameraFacing) {
                    camera = Camera.open(i);
                    break;
                }
            }
            return camera;
        }

        void stopPreview() {
            // post returns false once the looper has quit, and then no wait happens.
            if (handler.post(() -> stopPreviewInternal())) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.w("MPAndroidChart", "wait was interrupted");
                }
            }
        }

        /**
         * The signal is in finally, so the waiting caller wakes even when stopPreview throws.
         */
        private void stopPreviewInternal() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                camera.stopPreview();
            } finally {
                signalWaiter();
            }
        }

        /**
         * The caller holds the monitor from before the post, and signalWaiter needs it too, so the
         * notify cannot fire before wait releases the monitor.
         */
        void openCameraAndWait() {
            handler.post(() -> openCameraInternal());
            try {
                wait();
            } catch (InterruptedException ex) {
                Log.w("MPAndroidChart", "wait was interrupted");
            }
        }

        private void openCameraInternal() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            camera = openCamera(facing);
            signalWaiter();
        }
    }

    /**
     * Produces a capture's preview bitmap from the texture view, a saved file or a supplied
     * bitmap, crop-filled in RGB_565. Listeners get it once on the UI thread, and late ones
     * immediately.
     */
    public static class PictureBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        long timestamp;
        private final boolean mirrored;
        private final int orientation;
        private final boolean flipped;
        final HashSet<BitmapListener> listeners = new HashSet<>();
        Bitmap result;
        boolean done;
        Context context;
        TextureView textureView;
        File outputFile;
        int previewWidth;
        int previewHeight;
        int sampleSize;
        int rotation;
        Stopwatch stopwatch;

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return processBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliverBitmap(bitmap);
        }

        public PictureBitmapTask(long timestamp, Context context, Stopwatch stopwatch, TextureView textureView, int sampleSize, int rotation, int previewWidth, int previewHeight, boolean flipped, int orientation, BitmapListener listener) {
            this(timestamp, context, stopwatch, textureView, sampleSize, rotation, previewWidth, previewHeight, flipped, orientation, false, listener);
        }

        public PictureBitmapTask(long timestamp, Context context, Stopwatch stopwatch, TextureView textureView, int sampleSize, int rotation, int previewWidth, int previewHeight, boolean flipped, int orientation, boolean mirrored, BitmapListener listener) {
            this.timestamp = timestamp;
            this.mirrored = mirrored;
            this.context = context;
            this.stopwatch = stopwatch;
            this.textureView = textureView;
            this.sampleSize = sampleSize;
            this.rotation = rotation;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.flipped = flipped;
            this.orientation = orientation;

            if (listener != null) {
                addListener(listener);
            }
        }

        public void setOutputFile(File outputFile) {
            this.outputFile = outputFile;
        }

        public void addListener(BitmapListener listener) {
            if (done) {
                listener.onBitmapReady(result);
            } else {
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(BitmapListener listener) {
            try {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }

        protected void deliverBitmap(Bitmap bitmap) {
            result = bitmap;
            done = true;
            synchronized (listeners) {
                for (BitmapListener listener : listeners) {
                    listener.onBitmapReady(bitmap);
                }
                listeners.clear();
            }
        }

        protected Bitmap processBitmap(Bitmap... params) {
            Bitmap result = null;
            try {
                Bitmap originalBitmap;
                // From Lollipop on, a capture without a file reads the texture view here in the
                // background; older versions pass in a bitmap read earlier.
                if (outputFile == null && AndroidVersions.lollipopOrLater) {
                    if (!textureView.isAvailable()) {
                        return null;
                    }

                    final float ratio = (float) previewHeight / previewWidth;
                    if (flipped) {
                        originalBitmap = textureView.getBitmap();
                    } else {
                        originalBitmap = textureView.getBitmap(sampleSize, Math.round(sampleSize * ratio));
                    }
                } else if (outputFile != null) {
                    final long time = System.currentTimeMillis();

                    Bitmap decodedBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
                    result = BitmapUtils.cropToFill(decodedBitmap, rotation, sampleSize, 0, Bitmap.Config.RGB_565);
                    if (decodedBitmap != null) {
                        decodedBitmap.recycle();
                    }
                    return result;
                } else {
                    originalBitmap = params[0];
                }

                stopwatch.mark("GetBitmap");

                // With flipped set, the frame is only turned by orientation, with filtering on.
                if (flipped) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    result = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, flipped);
                } else {
                    result = BitmapUtils.cropToFill(originalBitmap, rotation, sampleSize, 0, Bitmap.Config.RGB_565);
                }

                stopwatch.mark("Scale");

            } catch (Exception e) {
                ErrorLogger.log(new ShouldNeverHappenException("Error on picture callback asynctask", e));
            }

            return result;
        }
    }

    /**
     * Camera picture callback for one capture. When data arrives it starts a PictureBitmapTask for
     * the preview and a PictureSaveTask for the file on the shared pool, then marks itself ready
     * and tells its listeners; later listeners are answered at once.
     */
    public static class PictureCapture implements Camera.PictureCallback {

        boolean rotated;
        boolean mirrored;
        boolean flipped;
        boolean ready;
        int previewWidth;
        int previewHeight;
        long timestamp;
        private final int orientation;
        int rotation;
        Context context;
        Camera.Size pictureSize;
        Camera.Size previewSize;
        Stopwatch timer;
        TextureView textureView;
        final HashSet<PictureListener> listeners = new HashSet<>();

        Throwable error = null;

        PictureBitmapTask bitmapTask;
        PictureSaveTask saveTask;

        public PictureCapture(long timestamp, Context context, Camera.Size previewSize, Camera.Size pictureSize, TextureView textureView, int previewWidth, int previewHeight, boolean rotated, int rotation, boolean mirrored, int orientation, boolean flipped, PictureListener listener, Stopwatch stopwatch) {
            this.timer = stopwatch;
            this.timestamp = timestamp;
            this.context = context;
            this.previewSize = previewSize;
            this.pictureSize = pictureSize;
            this.textureView = textureView;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.rotated = rotated;
            this.rotation = rotation;
            this.mirrored = mirrored;
            this.orientation = orientation;
            this.flipped = flipped;
            addListener(listener);
        }

        public void setResults(PictureSaveTask saveTask, PictureBitmapTask bitmapTask) {
            this.saveTask = saveTask;
            this.bitmapTask = bitmapTask;
        }

        public void addListener(PictureListener listener) {
            if (ready) {
                listener.onPictureProcessed(saveTask, bitmapTask, error);
            } else {
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(PictureListener listener) {
            try {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                Stopwatch stopwatch = new Stopwatch();

                int viewHeight = previewHeight;
                int viewWidth = previewWidth;

                int previewW = previewSize.width;
                int previewH = previewSize.height;
                // Scale from view to preview pixels, the smaller of two axis ratios with the view
                // taken upright: preview 1440 x 1080 in a 1080 x 1440 view gives 1, so the output
                // is 1440 x 1080.
                float previewRatio = Math.min((float)previewW / viewHeight, previewH / (float)viewWidth);

                int outputWidth = Math.round(previewRatio * viewHeight);
                int outputHeight = Math.round(previewRatio * viewWidth);

                // The bitmap size follows the picture size at that scale, with the axes swapped
                // when rotated.
                int bitmapWidth = Math.round(previewRatio * (rotated ? pictureSize.height : pictureSize.width));
                int bitmapHeight = Math.round(previewRatio * (rotated ? pictureSize.width : pictureSize.height));

                stopwatch.mark("GetBitmap");

                // With the texture view gone no tasks start, and listeners still hear about it
                // with null tasks.
                if (textureView.isAvailable()) {
                    Bitmap bitmap = null;
                    // Before Lollipop the frame is read here, right away; later versions read it
                    // inside PictureBitmapTask.
                    if (!AndroidVersions.lollipopOrLater) {
                        if (mirrored) {
                            bitmap = textureView.getBitmap();
                        } else {
                            // keeps the aspect ratio of the captured picture
                            float textureAspectRatio = (float)bitmapHeight / bitmapWidth;
                            bitmap = textureView.getBitmap(viewHeight, Math.round(viewHeight * textureAspectRatio));
                        }
                    }

                    bitmapTask = new PictureBitmapTask(
                        timestamp,
                        context,
                        stopwatch,
                        textureView,
                        viewHeight,
                        viewWidth,
                        bitmapWidth,
                        bitmapHeight,
                        mirrored,
                        orientation,
                        null
                    );

                    bitmapTask.executeOnExecutor(executor, bitmap);
                    saveTask = new PictureSaveTask(
                        timestamp,
                        context,
                        outputWidth,
                        outputHeight,
                        rotation,
                        flipped
                    );
                    saveTask.executeOnExecutor(executor, new byte[][]{data});
                }

            } catch (Throwable t) {
                ErrorLogger.log(new ShouldNeverHappenException("Error on picture callback", t));
                this.error = t;

            } finally {
                // listeners are notified whether the capture succeeded or not
                ready = true;

                synchronized (listeners) {
                    for (PictureListener listener : listeners) {
                        listener.onPictureProcessed(saveTask, bitmapTask, error);
                    }
                    listeners.clear();
                }
            }
        }
    }

    /**
     * Finishes an encoder recording in the background: stops and releases the accumulator, then
     * checks that the file exists, is non-empty and has a video track. The result goes to every
     * listener once; failure shows in CaptureParams.mirrored.
     */
    public static class VideoFinishTask extends AsyncTask<Void, Void, CaptureParams> {
        VideoEncoderFromBuffer encoder;
        FrameAccumulator session;

        File outputFile;
        boolean hasOutput;
        private final int frameSkip;
        boolean encodingFailed;
        private final int width;
        private final int height;
        Stopwatch stopwatch;
        private CaptureParams result;

        HashSet<VideoFinishListener> listeners = new HashSet<>();
        private final Context context;
        public boolean finished = false;

        @Override
        protected CaptureParams doInBackground(Void... values) {
            return encodeVideo(values);
        }

        @Override
        protected void onPostExecute(CaptureParams result) {
            deliverResult(result);
        }

        public VideoFinishTask(Context context, VideoEncoderFromBuffer encoder, FrameAccumulator session, File outputFile, int width, int height, boolean max, VideoFinishListener listener) {
            super();
            this.context = context;
            this.encoder = encoder;
            this.session = session;
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            // The call site passes includeAudio, so rotation ends up 4 with audio and 2 without.
            this.frameSkip = max ? 4 : 2;
            if (listener != null) {
                addListener(listener);
            }
        }

        public void addListener(VideoFinishListener listener) {
            if (finished) {
                listener.onFinishVideoProcessing(result.file, result.uri, result.bitmap, result.width, result.height, result.rotation, result.mirrored);
            } else {
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }

        protected void deliverResult(final CaptureParams result) {
            super.onPostExecute(result);

            this.result = result;
            finished = true;
            synchronized (listeners) {
                for (VideoFinishListener listener : listeners) {
                    if (listener != null) {
                        listener.onFinishVideoProcessing(result.file, result.uri, result.bitmap, result.width, result.height, result.rotation, result.mirrored);
                    }
                }
                listeners.clear();
            }
        }

        protected CaptureParams encodeVideo(Void... values) {
            stopwatch = new Stopwatch();

            CaptureParams result = new CaptureParams();
            try {
                if (session != null) {
                    int size = session.getPendingCount();
                    session.stop();

                    stopwatch.mark("flushAccumulator");

                    session.release();
                    stopwatch.mark("closeAccumulator-" + size);
                }

                stopwatch.mark("closeVideoEncoderFromBuffer");

                encodingFailed = false;
            } catch (Throwable t)  {
                ErrorLogger.log(t);
                encodingFailed = true;
            }

            if (!encodingFailed) {
                // Only a non-empty file with a video track counts as output.
                if (outputFile != null && outputFile.exists() && outputFile.length() > 0) {
                    boolean hasVideo = false;
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(context, Uri.fromFile(outputFile));
                        hasVideo = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
                        retriever.release();
                    } catch (IllegalArgumentException e) {
                        ErrorLogger.log(e);
                    } catch (SecurityException e) {
                        ErrorLogger.log(e);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        hasOutput = hasVideo;
                    }

                } else {
                    hasOutput = false;
                    boolean isNull = outputFile == null;
                    boolean exists = outputFile != null && outputFile.exists();
                    long length = outputFile != null ? outputFile.length() : 0;
                    ErrorLogger.log(new FileNotFoundException("isNull[" + isNull + "] exists[" + exists + "] length[" + length + "]"));
                }
            } else {
                hasOutput = false;
            }

            // mirrored is true when encoding failed or no usable video was written.
            result.mirrored = encodingFailed || !hasOutput;
            result.file = this.outputFile;
            result.uri = Uri.fromFile(result.file);
            result.width = width;
            result.height = height;
            result.rotation = frameSkip;

            return result;
        }
    }

}
