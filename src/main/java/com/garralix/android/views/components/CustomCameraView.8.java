package com.garralix.android.views.components;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ErrorReporter;
import com.garralix.android.util.NativeBufferUtils;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.Tooltip;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.EncoderSpecs;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.LevelView;
import com.garralix.android.views.callbacks.BitmapListener;
import com.garralix.android.views.callbacks.CameraStateListener;
import com.garralix.android.views.callbacks.PictureListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener, VideoEncoderFromBuffer.BufferProvider,
CameraStateListener,
BitmapListener,
PictureListener {

	/**
	 * Two threads shared by every instance of this view.
	 */
	final static ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * True on KitKat or later, which selects the buffer-encoder recording path.
	 */
	public static boolean sDebugMode = AndroidVersions.kitKatOrLater;
	private static final int IMAGE_ASPECT_RATIO_DIVIDEND = 4;
	private static final int IMAGE_ASPECT_RATIO_DIVISOR = 3;

	View cameraOverlayView;
	AnimatorSet zoomAnimator;
	CountDownTimer mCountDownTimer;
	public File outputFile;
	public Uri photoUri;
	boolean hasFlash;
	PictureBitmapTask imageTask;
	PictureSaveTask orientationHelper;
	PictureCapture processor;
	boolean isPaused;
	boolean exposureSliderShown;
	View flashButton;
	float mFocusCenterX;
	float mFocusCenterY;
	float focusX;
	float focusY;
	private View overlayView2;
	private int lastOrientation;
	private int savedHeight;
	private int mPreviewTopOffset;
	private int mPreviewLeftOffset;
	FrameAccumulator accumulator;
	Camera.Parameters cameraParams;
	boolean exposureLocked;
	boolean isVideoMode;
	ViewUtils.AlignedSize imageSize;
	RecordingListener listener;
	private View bottomBar;
	private int encodeCount;
	private long captureId;
	private boolean isReleased;
	private boolean hideDoneButton;
	private View orientationLockContainer;
	private View controlsView;
	private AppCompatImageView previewIcon;
	private View bottomMaskView;
	private View autoFocusButton;
	private View timerView;
	private EncoderSpecs cameraSpecs;
	private int mWidth;
	private GPUImageView gpuImageView;
	private File tempFile;
	private CustomImageView imageView;
	private Camera camera;
	private boolean isFrontCamera;
	private Camera.Size pictureSize;
	private Camera.Size previewSize;
	private Camera.Size videoSize;
	private LevelView levelView;
	private MediaPlayer player;
	private View doneButton;
	private View adjustIcon;
	int mDisplayRotation;
	private boolean hasExtraControls;
	private FrameLayout cameraPreviewContainer;
	private TextureView textureView;
	private TextureView queueTextureView;
	private int cameraRotation;
	private int savedOrientation;
	private View loadingOverlay;
	private IconTextView cameraIcon;
	private boolean hasAudio;
	private boolean isLocked;
	private View closeIcon;
	private View progressBarContainer;
	private ProgressBar recordProgress;
	private TextView elapsedTimeText;
	private Bitmap lastBitmap;
	private View extraButton;
	private IconTextView flashIcon;
	private MediaRecorder mediaRecorder;
	private CamcorderProfile profile;
	File outputVideoFile;
	private boolean isRecording;
	private MediaPlayer mediaPlayer;
	private TextView overlayMaskText;
	private TextView overlayMaskDeleteText;
	private View overlayMaskRed;
	private FrameLayout overlayContainer;
	Tooltip cameraCallback2;
	Integer maxExposure;
	Integer maxExposure2;
	public int cameraOrientation2;
	AnimatorSet showAnimator;
	View overlayView;

	HashMap<String, MediaPlayer> mediaPlayers  = new HashMap<>();
	LinkedList<Long> timestamps = new LinkedList<>();
	private int encoderFailure = 0;
	private int recordPhase = 1;
	boolean includeAudio = false;
	private boolean isQueueEnabled = true;
	private boolean autoFocusSupported = false;
	private boolean previewing = false;
	int cameraFacing2 = Camera.CameraInfo.CAMERA_FACING_BACK;
	private boolean gpuImageEnabled = false;
	private boolean exposureVisible = false;
	private int maxImageSize = 2048;
	Handler mainHandler = new Handler();
	boolean isEnabled = true;
	boolean isFinished = false;
	/**
	 * Initial capacity only, so the list can grow past 15.
	 */
	ArrayList<byte[]> callbackBuffers = new ArrayList<>(15);
	long autoHideDelay = 2000L;
	LinkedList<ByteBuffer> freeBuffers = new LinkedList<>();
	int frameCount = 0;
	LinkedList<ByteBuffer> mCropPool = new LinkedList<>();
	int cropCount = 0;
	Handler mFocusHandler = new Handler();


	abstract class AlphaDimmingView extends ClickTouchListener {
		private View mView;

		public AlphaDimmingView(View mView) {
			this.mView = mView;
		}

		@Override
		public void onPress() {
			// Dims to 70% while pressed.
			mView.setAlpha(0.7F);
		}

		@Override
		public void onRelease() {
			mView.setAlpha(1.0F);
		}

	}

	private Rect getFocusRect(float focusX, float focusY) {

		// Before layout the container width and height can still be 0, so the measured size is
		// used instead.
		int containerWidth = getCameraContainerWidth() == 0 ? getCameraContainerMeasuredWidth() : getCameraContainerWidth();
		int containerHeight = getCameraContainerHeight() == 0 ? getCameraContainerMeasuredHeight() : getCameraContainerHeight();

		// Maps a view coordinate to the camera's -1000..1000 focus space. With a 1080-wide
		// container, a tap at x = 540 gives 0 and a tap at x = 1080 gives 1000.
		int centerX = (int) ((focusX / containerWidth) * 2000 - 1000);
		int centerY = (int) ((focusY / containerHeight) * 2000 - 1000);

		int left = clampFocus(centerX, 300);
		int top = clampFocus(centerY, 300);

		return new Rect(left, top, left + 300, top + 300);

	}
	private int clampFocus(int coordinate, int delta) {
		if (Math.abs(coordinate) + delta / 2 > 1000) {
			if (coordinate > 0) {
				return 1000 - delta / 2;
			} else {
				return delta / 2 - 1000;
			}
		} else {
			// A center that fits in range gives the left or top edge of a 300-wide box centered on
			// it. A center of 0 gives -150, so the rect spans -150..150.
			return coordinate - delta / 2;
		}
	}

	public static interface OrientationProvider {

		int getCurrentOrientation();
	}

	public interface RecordingListener {

		void onRecordingStart();

		void onRecordingStop();
	}

	private static class CaptureResult {

		Exception error;

		File file;

		Bitmap bitmap;

		Uri uri;
	}

	private static class CaptureParams {

		boolean mirrored;

		File file;

		Bitmap bitmap;

		Uri uri;

		int height;

		int width;

		int rotation;
	}

	public static interface CaptureCallback {

		public void onPhotoSaved(File file, Uri uri, Bitmap bitmap, int width, int height, int rotation);

		public void onPictureReady(PictureCapture photoProcessor);

		public void onCaptureStart();

		public void onCaptureError(Exception e);
	}


	public void showGpuView() {
		// Moves the view only from GONE to INVISIBLE, so it takes up layout space without being
		// drawn. A visible view stays visible.
		if (gpuImageView.getVisibility() == GONE)
			gpuImageView.setVisibility(INVISIBLE);
	}

	final void addOverlay() {

		// addView throws if the child already has a parent, so it is added only when absent.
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

		// The queue texture is detached only if it is still a child of the container.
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
	 * The fifth argument becomes hasAudio, and includeAudio is the last parameter. Through the
	 * shorter overloads, includeAudio is always true.
	 */
	public void showPreview(Uri uri, File file, boolean isVideo, Bitmap bitmap, boolean hasAudio, Drawable preview, boolean isEditing, boolean includeAudio) {

		mDisplayRotation = isVideo ? 2 : 1;

		// Any earlier preview, player and playback state is torn down before the new content is
		// shown.
		showSavedState(true);
		hidePhotoPreviewView();
		hideRecordedPreview();
		clearPreviewState();
		hideVideoControls();
		releasePlayer();
		resetPlayback();

		this.hasAudio = hasAudio;

		setOverlayEnabled(false);

		if (isVideo) {

			hideImage();
			this.includeAudio = includeAudio;

			this.outputVideoFile = file;

			setupQueuePlayer();

		} else {

			photoUri = uri;
			outputFile = file;
			tempFile = file;

			// The image starts transparent and fades in over 250 ms once the load succeeds. On
			// failure it stays transparent.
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
				gpuImageView.getGPUImage().b();
				gpuImageView.setImage(uri);
			}

			if (exposureVisible) {
				adjustIcon.setEnabled(exposureVisible);
				adjustIcon.setVisibility(VISIBLE);
				adjustIcon.setAlpha(1);
			}

			int height = getCameraContainerHeight();
			int width = getCameraContainerWidth();

			// The three photo tasks are built and linked before either task runs, so the processor
			// already holds both results when they finish.
			imageTask = new PictureBitmapTask(captureId, getContext(), new Stopwatch(), textureView, height, width, isVideo, isVideo, isRotatedOrientation(), getRotationAngleForPreview(), true, null);
			imageTask.setOutputFile(file);

			orientationHelper = new PictureSaveTask(captureId, getContext(), height, width, maxImageSize, gpuImageEnabled);
			orientationHelper.ready = true;
			orientationHelper.setResult(file, uri);

			processor = new PictureCapture(captureId, getContext(), pictureSize, previewSize, textureView, height, width, isFrontCamera, maxImageSize, isRotatedOrientation(), getRotationAngleForPreview(), gpuImageEnabled, this, null);
			processor.ready = true;
			processor.setResults(orientationHelper, imageTask);

			imageTask.execute(new Bitmap[0]);
			// The file already exists here, so no picture bytes are passed. This task runs on the
			// shared two-thread pool, while imageTask uses the default executor.
			orientationHelper.executeOnExecutor(executor, (byte[]) null);
			processor.ready = true;

		}

		doneButton.setEnabled(true);
		doneButton.setVisibility(VISIBLE);
		doneButton.setAlpha(1);
	}

	/**
	 * Prefers sizes whose rounded aspect ratio equals the requested ratio. Among those, it takes
	 * the smallest whose long side (landscape) or height (portrait) is at least desiredSize.
	 * Otherwise it falls back to the largest size with the nearest ratio. Returns null for an
	 * empty list.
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

			// Ratios are rounded to two digits, so the caller's ratio must be rounded the same way
			// for the equality test to match. For example, 1920x1080 becomes 1.78.
			float sizeRatio = AppTextUtils.roundToDigits((float) size.width / (float) size.height, 2);

			// In landscape, an exact AppConstants size wins at once, regardless of ratio or
			// desiredSize.
			if (isLandscape && (size.width == maxWidth && size.height == maxHeight)) {
				return size;
			}

			if (ratio == sizeRatio) {

				if (sizeApproximation == null || ratioApproximation != ratio
						|| (size.width > sizeApproximation.width && size.height > sizeApproximation.height)) {
					sizeApproximation = size;
					ratioApproximation = sizeRatio;
				}

				int candidate = isLandscape ? size.width : size.height;
				if (desiredSize != -1 && candidate >= desiredSize) {
					if (ratioSize == null || (isLandscape ? candidate < ratioSize.width : candidate < ratioSize.height)) {
						ratioSize = size;
						ratioSizeRatio = sizeRatio;
					}

				}


			} else {

				if (Math.abs(ratio - sizeRatio) <= Math.abs(ratio - ratioApproximation) && ratioApproximation != ratio) {
					if (sizeApproximation == null || (size.width > sizeApproximation.width && size.height > sizeApproximation.height)) {
						sizeApproximation = size;
						ratioApproximation = sizeRatio;
					}


				}

			}

		}

		// A desiredSize of -1 turns off the minimum-size selection, and only the approximation is
		// returned.
		if (desiredSize != -1 && ratioSize != null && ratioSizeRatio == ratio) {

			return ratioSize;

		} else {
			return sizeApproximation;
		}

	}

	/**
	 * Returns false if there is no camera or no camcorder profile fits. A failure in prepare() is
	 * only reported, and true is still returned.
	 */
	private boolean prepareRecorder() {

		if (camera == null)
			return false;

		// Any earlier recorder is released first, so two recorders never hold the camera at once.
		releaseRecorder();

		setupCamera(true);

		mediaRecorder = new MediaRecorder();

		try {
			// The camera must be unlocked before MediaRecorder.setCamera can use it. stopRecording
			// reconnects it afterwards.
			camera.unlock();
		} catch (Exception exception) {
			ErrorReporter.report(exception);
		}

		// Profiles are tried from high-speed high down to low quality. The frame size is then
		// overridden with videoSize.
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

		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// setProfile must follow setAudioSource and setVideoSource, because it sets the output
		// format and encoders that depend on them.
		mediaRecorder.setProfile(profile);
		// Recording stops on its own after 5000 ms. The info listener then finishes the video on
		// the main thread.
		mediaRecorder.setMaxDuration(5000);
		mediaRecorder.setVideoFrameRate(30);

		outputVideoFile = MediaFileUtils.getVideoOutputFile();

		if (profile.fileFormat == MediaRecorder.OutputFormat.MPEG_4) {
			mediaRecorder.setOutputFile(outputVideoFile.getPath());
		} else {
			mediaRecorder.setOutputFile(outputVideoFile.getPath());
		}

		mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {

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
			ErrorReporter.report(exception);
		}

		return true;
	}

	private void restartCapture() {
		startRecordingFlow(false);
	}

	/**
	 * sDebugMode selects the buffer-encoder path. Otherwise MediaRecorder records straight from
	 * the camera.
	 */
	private void startRecordingFlow(boolean isVideoMode) {

		this.isVideoMode = isVideoMode;

		setRecordingState(true);

		if (sDebugMode) {
			prepareEncoder(result -> CustomCameraView.this.onEncoderReady(result));
		} else {
			startRecordingAsync();
		}
	}

	private void onEncoderReady(a.a.a.a_2 encoderSpecs) {

		// Posting the start to the UI thread means the isRecording check runs there.
		postToUi(() -> { CustomCameraView.this.startEncodingThread(); });

	}

	private void startEncodingThread() {

		// Prevents a second encoder thread while one is already recording.
		if (isRecording)
			return;

		new Thread(CustomCameraView.this::encodeFrames).start();
	}

	/**
	 * Runs on a background thread. On encoder failure it posts the error and returns before any
	 * recording flags are set.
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
		isRecording = true;

		savedOrientation = cameraRotation;

		encodeCount = encoderFromBuffer.getOrientation();

		stopwatch.mark("createCacheVideoFile");
		stopwatch.mark("VideoEncoderFromBufferCreate");
		accumulator = new FrameAccumulator(encoderFromBuffer);
		accumulator.outputFile = outputVideoFile;
		stopwatch.mark("accumulatorCreate");

		// timestamps is shared across threads, so additions happen under its lock.
		synchronized (timestamps) {
			timestamps.add(accumulator.startTimestamp);
		}

		MainThreadExecutor.mainHandler.post(() -> CustomCameraView.this.onRecordingStarted(stopwatch));
	}

	private void handleEncodeError(VideoEncoderFromBuffer encoderFromBuffer) {
		ToastUtils.showToast(getContext(), LocalizedStrings.getString(R.string.generic_error_message, new Object[]{encoderFromBuffer.errorCode}));
		stopRecording();
	}

	private void onRecordingStarted(Stopwatch stopwatch) {
		configureCamera(true, false);
		stopwatch.mark("setupCameraVideo");
		setToolbarIconsVisibility(GONE);
		elapsedTimeText.setText("0:00");
		recordProgress.setProgress(0);
		progressBarContainer.setVisibility(VISIBLE);
		mainHandler.post(timerTick);
		updateLabels(true, false, true);
		stopwatch.mark("Finish");
	}

	/**
	 * Nothing happens if the recorder cannot be prepared. start() runs on a new thread, and the UI
	 * changes are posted back to the main thread.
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
								mainHandler.post(timerTick);
								updateLabels(true, false, true);
								stopwatch.mark("finish");
							}
						});
					}
				}).start();

		}
	}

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

		// Alpha is reset only when showing. Hiding leaves alpha as it was.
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
	 * isRecording is cleared first, so a repeated call does nothing. Errors are reported, never
	 * thrown.
	 */
	private void stopRecording() {

		try {

			overlayContainer.setVisibility(GONE);

			if (isRecording) {

				isRecording = false;

				try {

					if (mediaRecorder != null) {
						// stop() can throw when too little data was recorded. The camera is still
						// reconnected and the recorder released.
						mediaRecorder.stop(); // stop the recording
					}
				} catch (Exception exception) {
					ErrorReporter.report(exception);
				}

				// Only the MediaRecorder path unlocked the camera, so only that path reconnects
				// it.
				if (!sDebugMode) {
					try {
						if (camera != null) {
							camera.reconnect();
						}
					} catch (Exception exception) {
						ErrorReporter.report(exception);
					}
				}

				releaseRecorder();
				hideRecordingUi();
			}

		} catch (Throwable throwable) {
			ErrorReporter.report(throwable);
		}

	}

	private void hideRecordingUi() {
		progressBarContainer.setVisibility(GONE);
		setToolbarIconsVisibility(VISIBLE);
	}

	/**
	 * Nulling the field makes later calls a no-op.
	 */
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
			ErrorReporter.report(exception);
		}

	}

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

	public void resumePlayback() {
		if (mediaPlayer != null && outputVideoFile != null)
			if (!mediaPlayer.isPlaying())
				setupQueuePlayer();
	}

	public boolean hasPreviewContent() {

		// True when an image is shown or a media player exists.
		boolean hasPreviewContent = isImageShowing();

		if (hasPreviewContent)
			return true;

		hasPreviewContent = isPlayerActive();

		if (hasPreviewContent)
			return true;

		return hasPreviewContent;
	}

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
	 * Runs once. Later calls return at once because of isReleased.
	 */
	public void release() {

		if (isReleased)
			return;

		isReleased = true;

		// Drops pending focus callbacks so none run after release.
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
			ErrorReporter.report(exception);
		} catch (Exception exception) {
			ErrorReporter.report(exception);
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

		unlockExposure();

		if (cameraCallback2 != null) {
			cameraCallback2.dismiss();
		}

		setActivity(null);
	}

	private void updateLabels(boolean showContainer, boolean showMask, boolean showText) {

		// The normal and delete texts are never shown together.
		if (showText) {
			overlayMaskText.setVisibility(VISIBLE);
			overlayMaskDeleteText.setVisibility(INVISIBLE);
		} else {
			overlayMaskText.setVisibility(INVISIBLE);
			overlayMaskDeleteText.setVisibility(VISIBLE);
		}

		overlayMaskRed.setVisibility(showMask ? VISIBLE : INVISIBLE);

		// In video mode the container's visibility is left unchanged.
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
	 * Only acts when the queue is enabled and the bitmap is non-null. Showing it is posted to the
	 * image view's thread.
	 */
	@Override
	public void onBitmapCaptured(final Bitmap bitmap) {

		boolean enabled = isQueueEnabled;
		if (enabled && (bitmap != null)) {

			this.lastBitmap = bitmap;

			imageView.post(() -> showBitmap(bitmap));

			setModeSwitchState(enabled, enabled);

		}

	}

	private void showBitmap(Bitmap bitmap) {

		imageView.setBitmap(bitmap);
		imageView.setVisibility(VISIBLE);
		setOverlayEnabled(false);
		finishPreviewLoad();

	}

	@Override
	public void onFinishSavingPictureBitmap(File file, Uri uri, Bitmap bitmap, boolean includeAudio2, Exception exception, long captureId) {

		// Results from an earlier capture are dropped when a newer capture has started.
		if (this.captureId != captureId) {
			return;
		}

		this.outputFile = file;
		lastOrientation = bitmap.getWidth();
		savedHeight = bitmap.getHeight();
		this.photoUri = uri;
		// Computed once from mWidth at 4:3. A width of 1080 gives about 1080 x 810 before
		// alignment.
		if (imageSize == null) {
			imageSize = ViewUtils.getAlignedSizeUp(mWidth, (float) IMAGE_ASPECT_RATIO_DIVIDEND / IMAGE_ASPECT_RATIO_DIVISOR);
		}
		imageView.loadUriSized(uri, imageSize.width, imageSize.height).clearLoadCallback();
		hideDoneButton = false;
		updatePreviewState();
		updateDoneButton(true);
		// The bitmap is recycled here, so neither the caller nor this view may draw it afterwards.
		bitmap.recycle();

	}

	@Override
	public void onTasksFinished(PictureSaveTask pictureSaveTask, PictureBitmapTask pictureBitmapTask, Throwable error) {

		// If the tasks failed, they are not adopted and the earlier ones stay.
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

}
