package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.garralix.android.common.AppConstants;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppFactory;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.EncoderSpecs;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.Tooltip;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.ExposureSliderView;
import com.garralix.android.views.camera.BitmapListener;
import com.garralix.android.views.camera.CameraStateListener;
import com.garralix.android.views.camera.PictureListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener,
    VideoEncoderFromBuffer.EncoderListener, CameraStateListener, BitmapListener, PictureListener {

  /**
   * Shared by all instances. It is applied on every configure and focus call.
   */
  public static String flashMode = Camera.Parameters.FLASH_MODE_ON;
  static String[] exposureParamKeys = null;
  static HashMap<String, Integer> extraParams = new HashMap<>();

  public File mediaFile;
  boolean hasFlash;
  boolean jpegSupported;
  boolean continuousMode;
  boolean hideScheduled;
  View controlsView;
  Rect mFocusArea;
  private int mPreviewTopOffset;
  boolean exposureSliderShown;
  AnimatorSet exposureAnimator;
  Camera.AutoFocusCallback autoFocusCallback;
  boolean extraWbInitialized;
  RecordingListener recordingListener;
  private int cameraOrientation;
  private ExposureSliderView exposureSlider;
  private View cameraView;
  private Integer exposureCompensation;
  private View optionsView;
  private View autoFocusButton;
  private EncoderSpecs cameraSettings;
  private String whiteBalanceMode;
  private int displayOrientation;
  private Float cropLeft, cropTop, cropRight, cropBottom;
  private TextView exposureLabel;
  private float exposureStep;
  private View mExposureControl;
  private Integer savedZoom;
  private float maxZoom;
  private List<Integer> zoomRatios;
  private int maxZoom2;
  private int zoomStep;
  private boolean mZoomSupported;
  private Camera camera;
  private boolean isFrontCamera;
  private Camera.Size pictureSize;
  private Camera.Size recordSize;
  private float previewAspect;
  private Camera.Size previewSize;
  private Camera.Size videoSize;
  private CircleIndicatorView cameraPreview;
  private TextureView textureView;
  private int cameraRotation;
  private IconTextView cameraIcon;
  private boolean isRecording;
  Tooltip tooltip;
  Integer maxExposure;
  Integer maxExposure2;
  int displayWidth;
  HashMap<String, MediaPlayer> mediaPlayers = new HashMap<>();
  private String videoQuality = "medium";
  private int zoomIndex = -1;
  boolean zoomInitialized = false;
  private boolean autoFocusSupported = false;
  private boolean continuousFocusEnabled = true;
  private boolean previewing = false;
  int cameraFacing2 = Camera.CameraInfo.CAMERA_FACING_BACK;
  int cameraId = -1;
  AtomicInteger captureCounter = new AtomicInteger();
  long autoHideDelay = 2000L;
  Rect visibleRect = new Rect();

  /**
   * Dims the view to 70% opacity while pressed and restores it on release.
   */
  abstract class AlphaDimmingView extends ClickTouchListener {
    private View mView;
    public AlphaDimmingView(View view) { mView = view; }

    @Override
    public void onPress() {
      mView.setAlpha(.7f);
    }

    @Override
    public void onRelease() {
      mView.setAlpha(1.0f);
    }
  }


  public void configureCamera(boolean videoMode, boolean force) {
    if (this.camera == null) {
      return;
    }
    final Camera.Parameters parameters = this.getParametersOrNull(true);
    if (!this.extraWbInitialized)
      this.setupExtraWhiteBalanceValues(parameters.getSupportedWhiteBalance());
    if (!this.hideScheduled)
      this.buildOptions();
    final boolean hasOptions = this.hasOptions();
    if (hasOptions && CustomCameraView.extraParams != null) {
      for (final String key : CustomCameraView.exposureParamKeys) {
        // Each lookup holds the map's lock so concurrent writers never see a half-updated read.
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
    // Inside this branch the argument is always false.
    if (!AndroidVersions.lollipopOrLater)
      parameters.setAutoWhiteBalanceLock(AndroidVersions.lollipopOrLater);
    // Stores autofocus support and also drives the button's visibility.
    if (this.autoFocusSupported = (supportedFocusModes != null && supportedFocusModes.contains("auto"))) {
      this.autoFocusButton.setVisibility(View.VISIBLE);
    } else {
      this.autoFocusButton.setVisibility(View.GONE);
    }
    final boolean continuousVideoSupported = supportedFocusModes != null && supportedFocusModes.contains("continuous-video");
    if (this.continuousFocusEnabled && continuousVideoSupported && videoMode)
      parameters.setFocusMode("continuous-video");
    parameters.setColorEffect("none");
    final List<int[]> supportedPreviewFpsRange = parameters.getSupportedPreviewFpsRange();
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
    // Auto exposure is locked only while a compensation value is held.
    if (autoExposureLockSupported)
      parameters.setAutoExposureLock(this.exposureCompensation != null && autoExposureLockSupported);
    final Camera.CameraInfo cameraInfo2 = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraIndex, cameraInfo2);
    this.cameraOrientation = cameraInfo2.orientation;
    final boolean front = cameraInfo2.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    final int degrees = this.toDegrees(this.getDisplayRotation());
    this.displayOrientation = 0;
    // Front cameras are mirrored, so the orientation is inverted after adding the display
    // rotation. With sensor 270 and display 90, (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
    // For a back camera with sensor 90 and display 0, (90 - 0 + 360) % 360 = 90.
    if (front) {
      this.displayOrientation = (this.cameraOrientation + degrees) % 360;
      this.displayOrientation = (360 - this.displayOrientation) % 360;
    } else {
      this.displayOrientation = (this.cameraOrientation - degrees + 360) % 360;
    }
    int rotation = this.displayOrientation;
    if (front) {
      // For the front camera the picture rotation skips the mirror inversion. Sensor 270 with
      // display 0 gives 270.
      rotation = (this.cameraOrientation + 360 + degrees) % 360;
    }
    this.camera.setDisplayOrientation(this.displayOrientation);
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
    // The aspect is always the long side over the short side, so it is at least 1, rounded to two
    // digits. 1080 × 1920 gives 1.78.
    final float aspect = AppTextUtils.roundToDigits(
        (cameraContainerWidth > cameraContainerHeight) ? (cameraContainerWidth / (float) cameraContainerHeight) : (cameraContainerHeight / (float) cameraContainerWidth), 2);
    this.previewSize = chooseSize(supportedPreviewSizes, aspect, AppConstants.defaultWidth);
    this.recordSize = this.previewSize;
    this.previewAspect = aspect;
    // Shrinks the shared static defaults when the preview is smaller, so later configurations in
    // any instance start from the smaller size.
    if (AppConstants.maxWidth > this.recordSize.width && AppConstants.defaultHeight > this.recordSize.height) {
      AppConstants.defaultWidth = this.recordSize.width;
      AppConstants.maxWidth = this.recordSize.width;
      AppConstants.defaultHeight = this.recordSize.height;
    }
    this.pictureSize = chooseSize(supportedPictureSizes, aspect, 2048);
    // A null list means video uses the preview output, so the record size is reused.
    if (supportedVideoSizes != null) {
      this.videoSize = chooseSize(supportedVideoSizes, aspect, 2048);
    } else {
      this.videoSize = this.recordSize;
    }

    // cameraId == -1 means no encoder specs exist yet. Specs are built once per instance from the
    // first record size and rotation, and their format is then reused as the preview format on
    // every later call.
    if (this.cameraId == -1) {
      this.cameraSettings = EncoderSpecs.createSpecs(parameters, this.recordSize.width, this.recordSize.height, this.cameraRotation, this.isSidewaysOrientation());
      this.cameraSettings.setQuality(this.videoQuality);
      this.cameraId = this.cameraSettings.getFormat();
    }
    parameters.setPreviewFormat(this.cameraId);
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
      // Zoom limits are computed once. zoomIndex -1 means no index has been chosen yet, and a
      // saved zoom takes priority over the camera's current one.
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
        // Guards the divisions by maxZoom2 below against a zero maximum zoom.
        if (this.maxZoom2 > 0) {
          if (this.zoomRatios != null) {
            final int size = this.zoomRatios.size();
            float maxZoom3;
            if (size > 0) {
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
            this.zoomStep = Math.round(this.maxZoom2 / 5);
          } else {
            this.zoomStep = Math.round(this.maxZoom2 / 5);
          }
        }
        this.zoomInitialized = true;
      }
      // The chosen zoom index is reapplied on every configuration.
      this.setupZoomControls(this.zoomIndex);
      parameters.setZoom(this.zoomIndex);
    } else {
      // Hidden whenever zoom is unsupported.
      this.mExposureControl.setVisibility(View.GONE);
    }
    this.maxExposure = parameters.getMaxExposureCompensation();
    // maxExposure2 holds the minimum compensation, which is zero or negative. It scales values
    // below 0.5 on the slider.
    this.maxExposure2 = parameters.getMinExposureCompensation();
    this.exposureStep = parameters.getExposureCompensationStep();
    parameters.set("cam_mode", "1");
    parameters.setPreviewSize(this.recordSize.width, this.recordSize.height);
    parameters.setPictureSize(this.pictureSize.width, this.pictureSize.height);
    // None of the parameter changes above take effect until this call.
    this.camera.setParameters(parameters);
    // True exactly when displayOrientation is 90 or 270, whatever the camera facing.
    this.isFrontCamera = (this.displayOrientation % 90 == 0 && this.displayOrientation % 180 != 0);
    final int cameraContainerWidth2 = this.getCameraContainerWidth();
    final int cameraContainerHeight2 = this.getCameraContainerHeight();
    // Returning here leaves whatever touch listener was installed before in place.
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
    this.textureView.setOnTouchListener(new View.OnTouchListener() {

      boolean moved;
      float lastY;
      long downTime;
      float startY;
      float startValue;

      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touches are consumed and ignored while there is no live preview.
        if (CustomCameraView.this.camera == null || !CustomCameraView.this.previewing)
          return true;
        CustomCameraView.this.cropLeft = motionEvent.getX();
        CustomCameraView.this.cropTop = motionEvent.getY() + mPreviewTopOffset;
        CustomCameraView.this.cropRight = motionEvent.getRawX();
        CustomCameraView.this.cropBottom = motionEvent.getRawY() + mPreviewTopOffset;
        final int action = motionEvent.getAction();
        switch (action) {
          case 0: {
            this.moved = false;
            this.startY = (this.lastY = motionEvent.getY());
            this.downTime = System.currentTimeMillis();
            this.startValue = CustomCameraView.this.exposureSlider.getValue();
            // Cancels a pending auto-hide so the controls stay up during the gesture.
            CustomCameraView.this.cameraView.removeCallbacks(CustomCameraView.this.autoHideRunnable);
            break;
          }
          case 1:
          case 3: {
            final int n = (CustomCameraView.this.exposureCompensation == null) ? 1 : 0;
            final boolean b = AppFactory.getInstance().getCameraExposure() != null;
            // A release within 800 ms counts as a tap and shows the slider.
            final boolean b2 = System.currentTimeMillis() - this.downTime < 800L;
            if (b2) {
              CustomCameraView.this.showExposureSlider(true);
              if (CustomCameraView.this.mZoomSupported)
                CustomCameraView.this.animateOptions(true, true);
            }
            // A changed value is committed with notification. An unchanged tap resets exposure
            // only when a compensation is held here and none comes from AppFactory.
            if (CustomCameraView.this.exposureSlider.getValue() != this.startValue) {
              CustomCameraView.this.exposureSlider.setValueAndNotify(CustomCameraView.this.exposureSlider.getValue(), true);
            } else if (!b && n == 0 && b2) {
              CustomCameraView.this.resetExposure();
            }
            CustomCameraView.this.scheduleAutoHide();
            if (CustomCameraView.this.continuousMode)
              CustomCameraView.this.setButtonsVisible(false);
            break;
          }
          case 2: {
            // Dragging starts only after 10 px of vertical movement. After that, every move
            // adjusts exposure.
            final boolean b3 = Math.abs(motionEvent.getY() - this.startY) > 10.0f;
            if ((this.moved || b3) && CustomCameraView.this.exposureSliderShown) {
              CustomCameraView.this.exposureSlider.setMarkerColor(CustomCameraView.this.displayWidth);
              this.moved = true;
              final float y = motionEvent.getY();
              final float float1 = y - this.lastY;
              // The movement is normalized by the slider height, and dragging down lowers the
              // value.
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
                if (CustomCameraView.this.camera != null && CustomCameraView.this.isSwitching()) {
                  final Camera.Parameters cameraParameters = CustomCameraView.this.getCameraParameters();
                  // At zero the lock is released. Otherwise it is locked so the compensation is
                  // not overridden.
                  if (n5 == 0) {
                    if (cameraParameters.isAutoExposureLockSupported())
                      cameraParameters.setAutoExposureLock(false);
                    cameraParameters.setExposureCompensation(0);
                    CustomCameraView.this.exposureLabel.setText(String.format("+0.0"));
                  } else {
                    if (cameraParameters.isAutoExposureLockSupported())
                      cameraParameters.setAutoExposureLock(true);
                    cameraParameters.setExposureCompensation(n5);
                    // The label shows EV, which is index × step. With 6 and a step of 1/6 it shows
                    // +1.0.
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
              // Consuming the move means the drag never triggers focusing on release.
              return true;
            }
            break;
          }
        }
        // Focus happens only on an up or cancel that followed no drag.
        if (!this.moved && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
          return CustomCameraView.this.focusAt(CustomCameraView.this.cropLeft, CustomCameraView.this.cropTop, CustomCameraView.this.cropRight, CustomCameraView.this.cropBottom);
        }
        return true;
      }
    });
  }

  private void scheduleAutoHide() {
    this.postDelayed(this.autoHideRunnable, this.autoHideDelay);
  }


  /**
   * True only when neither a local nor an AppFactory exposure is set.
   */
  private boolean isExposureUnlocked() {
    return this.exposureCompensation == null && AppFactory.getInstance().getCameraExposure() == null;
  }

  /**
   * Calling this again while shown does nothing. The view is made visible before the fade-in
   * starts.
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
    // The flag is cleared at once, but the view is set to GONE only after the fade-out ends.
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
        // Pending autofocus is cancelled before the focus mode and area change.
        camera.cancelAutoFocus();
        final Rect focusRect = this.getFocusRect(x, y);
        final Camera.Parameters parameters = this.getParametersOrNull(previewingNow);
        // autoFocus() requires the "auto" mode, so the mode is forced for the duration of the
        // scan.
        if (parameters.getFocusMode() == null || (parameters.getFocusMode() != null && !parameters.getFocusMode().equals("auto"))) {
          parameters.setFocusMode("auto");
        }
        this.applyFlashMode(parameters, CustomCameraView.flashMode);
        if (parameters.getMaxNumFocusAreas() > 0) {
          final List<Camera.Area> list = new ArrayList<>();
          // 1000 is the highest weight a Camera.Area accepts.
          list.add(new Camera.Area(focusRect, 1000));
          parameters.setFocusAreas(list);
        }
        if (showIndicator) {
          this.cameraPreview.startAnimation(previewingNow, x, y);
          this.cameraPreview.setAlpha(1.0f);
          this.cameraPreview.animate().cancel();
          // The indicator stays visible for 1.2 s, then fades out over 200 ms.
          this.cameraPreview.animate().setStartDelay(1200L).alpha(0.0f).setDuration(200L).start();
        }
        try {
          camera.cancelAutoFocus();
          camera.setParameters(parameters);
          camera.startPreview();
          // The callback is created once and reused for every focus request.
          if (this.autoFocusCallback == null) {
            // after focusing, return to the continuous (or auto) focus mode
            this.autoFocusCallback = new Camera.AutoFocusCallback() {
              @Override
              public void onAutoFocus(final boolean success, final Camera camera) {
                try {
                  String s;
                  // Restores continuous focus, using the video variant while recording, and clears
                  // the tap area. Failures here are ignored.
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
    // Returns true whenever the touch is not on the icon, even if focusing failed.
    return true;
  }

  public interface RecordingListener {
      void onShow();
      void onHide();
  }

  public interface ValueProvider {
      int getValue();
  }

  private static class CaptureParams {

    File file;
    Uri uri;
    Bitmap bitmap;
    int width, height;
    int rotation;
    boolean mirrored;
  }

  public interface FileClickListener {
    void onClick(File actualFile, File returnableFile);
  }

  public interface CaptureCallback {
    void onCaptureStart();

    void onPictureReady(PictureCapture pictureRequest);

    void onPhotoSaved(File file, Uri uri, Bitmap bitmap,
                      int width, int height, int rotation);

    void onCaptureError(Exception exception);
  }

  /**
   * Sideways orientations use rotation 0. Otherwise the picture rotation follows the display
   * orientation.
   */
  private void updatePreviewRotation() {
    if (isSidewaysOrientation()) {
      this.cameraRotation = 0;
    } else {
      this.cameraRotation = this.displayOrientation;
    }
  }
}
