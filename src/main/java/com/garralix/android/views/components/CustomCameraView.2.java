package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.EncoderSpecs;
import com.garralix.android.util.Tooltip;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.CameraMaskView;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.callbacks.BitmapListener;
import com.garralix.android.views.callbacks.CameraStateListener;
import com.garralix.android.views.callbacks.PictureListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener, VideoEncoderFromBuffer.BufferProvider, CameraStateListener, BitmapListener, PictureListener {

    /**
     * Static, so one map is shared by every instance of this view.
     */
    static HashMap<String, Integer> valuesByKey = new HashMap<>();
    private CameraMaskView cameraMaskView;
    private View orientationLockContainer;
    private View lockToggleView;
    private View landscapeLockIcon;
    private View sceneModeIconContainer;
    private View bottomToolbar;
    private View bottomContainer;
    private AppCompatImageView modeIcon;
    private AppCompatImageView switchIcon;
    private AppCompatImageView gridIcon;
    private IconTextView cameraIcon;
    private IconTextView cameraIconUnselected;

    private TextView mStatusText;
    private View adjustIcon;
    private CustomImageView imageView;
    private boolean hideDoneButton;
    private View doneButton;
    public File outputFile;
    private View mSettingsButton;
    private Camera.Size previewSize;
    private TextView overlayMaskDeleteText;
    private View timerButton;
    private View gridButton;
    private View flashToggleButton;
    private TextView overlayMaskText;
    private TextView countdownText;
    private View sceneModeButton;
    private AppCompatImageView previewIcon;
    private IconTextView exposureLockIcon;
    View flashButton;
    private View settingsIcon;
    private View controlsBar;
    private View captureHintView;
    private View recordSquareView;
    private View zoomContainer;
    private View queueHintView;
    private View recordButtonRing;
    private View closeIcon;
    private View topBar;
    private View overlayView2;
    private TextView elapsedTimeText;
    private AppCompatImageView timerIcon;
    private ProgressBar recordProgressBar;
    private View flashOnButton;
    private View flashOffButton;
    private View flashAutoButton;
    OrientationProvider mOrientationListener;
    int cameraId = -1;
    private int cameraRotation;
    int exposureProgress;

    public int cameraOrientation2;
    private int mWidth;
    private int mHeight;
    private int insetSpacing;
    private int insetHalfSpacing;
    boolean layoutMeasured;

    Rect mFocusArea;
    private EncoderSpecs cameraSettings;
    View overlayView;
    private String videoQuality = "medium";
    boolean flipped = false;
    private IconTextView flashIcon;
    Tooltip cameraCallback2;
    private boolean isRecording;
    AnimatorSet zoomAnimator;
    RecordingListener listener;

    List<View> extraRotatingViews = new ArrayList<>();
    private AnimatorSet rotationAnimator;
    boolean isEnabled = true;
    boolean enabledState = true;
    private int toolbarHeight;
    public boolean isRecordingLocked = false;
    private boolean clapPaused = false;
    View cameraOverlayView;
    boolean isCapturing;
    boolean hasFlash;

    /**
     * Non-null means the orientation is locked to this value, as tested by
     * hasOrientationCallback().
     */
    private Integer lockedOrientation;
    /**
     * Starts at 1, which counts as upright since it is neither 2 nor 4.
     */
    private int preferredOrientation = 1;
    private boolean exposureVisible = false;

    /**
     * Press feedback: the view drops to 70% opacity while pressed and returns to full on release.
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

    public interface CaptureCallback {
        void onCaptureStarted();

        void onPictureTaken(PictureCapture capture);

        void onVideoCaptured(File file, Uri uri, Bitmap bitmap, int width, int height, int rotation);

        void onCaptureError(Exception e);
    }

    public interface RecordingListener {
        void onRecordingStarted();

        void onRecordingStopped();
    }

    public interface OrientationProvider {
        int getCurrentOrientation();
    }

    public boolean hasOrientationCallback() {
        return lockedOrientation != null;
    }

    /**
     * A non-immediate call records the orientation in cameraOrientation2 even while recording, but
     * during recording nothing moves unless immediate is true. Only 2 (rotate 90) and 4 (rotate
     * -90) count as sideways; any other value means upright.
     */
    public void setOrientation(int orientation, boolean immediate) {
        if (!immediate) {
            cameraOrientation2 = orientation;
        }
        if (!isRecording || immediate) {
            float rotation = 0f;
            if (orientation == 2) {
                rotation = 90;
            } else if (orientation == 4) {
                rotation = -90;
            }
            // while the orientation is locked, only the lock hint and the main controls react
            boolean shouldAnimate = hasOrientationCallback() && !immediate;
            // Unlocked, or an immediate call: the new orientation becomes preferredOrientation and
            // cameraId is reset to -1, its initial value. While locked, the status text and
            // preferredOrientation stay as they are.
            if (!shouldAnimate) {
                preferredOrientation = orientation;
                cameraId = -1;
                mStatusText.setRotation(rotation);
                if (orientation == 2) {
                    // mHeight / orientation is mHeight / 2 here, because orientation is 2. For
                    // example, mHeight 1920 and insetHalfSpacing 24 give a translationY of 936.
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
                // hasOrientationCallback() guarantees lockedOrientation is non-null, so unboxing
                // it in the comparison below cannot throw.
                if (hasOrientationCallback() && immediate && mOrientationListener != null) {
                    if (mOrientationListener.getCurrentOrientation() != lockedOrientation) {
                        lockToggleView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Locked and the device turned away from the kept orientation: swap the lock icon
                // for the toggle and pulse the lock container. Turned back: restore the icon.
                if (preferredOrientation != orientation) {
                    landscapeLockIcon.setVisibility(View.GONE);
                    lockToggleView.setVisibility(View.VISIBLE);
                    // Cancel any pulse still running so repeated turns do not stack overlapping
                    // shake and scale animations.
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
            // Runs once: pivots go to the centre so the mask texts rotate about their middle.
            if (!layoutMeasured) {
                layoutMeasured = true;
                overlayMaskDeleteText.measure(0, 0);
                overlayMaskText.measure(0, 0);
                overlayMaskDeleteText.setPivotX(overlayMaskDeleteText.getWidth() / 2);
                overlayMaskDeleteText.setPivotY(overlayMaskDeleteText.getHeight() / 2);
                overlayMaskText.setPivotX(overlayMaskText.getWidth() / 2);
                overlayMaskText.setPivotY(overlayMaskText.getHeight() / 2);
            }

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

            // Cancel the previous rotation so two sets never animate the same properties against
            // each other.
            if (rotationAnimator != null) {
                rotationAnimator.cancel();
            }
            rotationAnimator = new AnimatorSet();
            rotationAnimator.setDuration(200);
            rotationAnimator.setInterpolator(ViewAnimations.decelerateInterpolator);

            int rotatedWidth = getCameraContainerWidth();
            int rotatedHeight = getCameraContainerHeight();

            float scale = 1;
            float scaleY = 1;
            // Sideways, the mask and image scale by height / width of the camera container so the
            // rotated view fills it. For example, a 1080 x 1440 container gives 1440 / 1080 = 1.33
            // for both axes.
            if (isRotated) {
                scale = (float) rotatedHeight / rotatedWidth;
                scaleY = scale;
            }

            // These rotate in every case that reaches them. While locked they are the only
            // animated views; unlocked, they join the full list unless the call is immediate.
            List<Animator> animListPre = new ArrayList<>(Arrays.asList(
                    ObjectAnimator.ofFloat(controlsBar, View.ROTATION, controlsBar.getRotation(), rotation),
                    ObjectAnimator.ofFloat(doneButton, View.ROTATION, doneButton.getRotation(), rotation)
            ));
            if (exposureVisible) {
                animListPre.add(ObjectAnimator.ofFloat(adjustIcon, View.ROTATION, adjustIcon.getRotation(), rotation));
            }

            List<Animator> animList = shouldAnimate ? animListPre : new ArrayList<>(Arrays.asList(
                    ObjectAnimator.ofFloat(recordSquareView, View.ROTATION, recordSquareView.getRotation(), rotation),
                    ObjectAnimator.ofFloat(closeIcon, View.ROTATION, closeIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(elapsedTimeText, View.ROTATION, elapsedTimeText.getRotation(), rotation),
                    ObjectAnimator.ofFloat(sceneModeButton, View.ROTATION, sceneModeButton.getRotation(), rotation),
                    ObjectAnimator.ofFloat(timerButton, View.ROTATION, timerButton.getRotation(), rotation),
                    ObjectAnimator.ofFloat(gridButton, View.ROTATION, gridButton.getRotation(), rotation),
                    ObjectAnimator.ofFloat(flashToggleButton, View.ROTATION, flashToggleButton.getRotation(), rotation),
                    ObjectAnimator.ofFloat(settingsIcon, View.ROTATION, settingsIcon.getRotation(), rotation),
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
                    ObjectAnimator.ofFloat(switchIcon, View.ROTATION, switchIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(topBar, View.ROTATION, topBar.getRotation(), rotation),
                    ObjectAnimator.ofFloat(overlayView2, View.ROTATION, overlayView2.getRotation(), rotation),
                    ObjectAnimator.ofFloat(timerIcon, View.ROTATION, timerIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(gridIcon, View.ROTATION, gridIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(modeIcon, View.ROTATION, modeIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(sceneModeIconContainer, View.ROTATION, sceneModeIconContainer.getRotation(), rotation),
                    ObjectAnimator.ofFloat(exposureLockIcon, View.ROTATION, exposureLockIcon.getRotation(), rotation),
                    ObjectAnimator.ofFloat(flashButton, View.ROTATION, flashButton.getRotation(), rotation)
            ));
            if (!shouldAnimate) {
                if (extraRotatingViews.size() > 0) {
                    for (View v : extraRotatingViews) {
                        animList.add(ObjectAnimator.ofFloat(v, View.ROTATION, v.getRotation(), rotation));
                    }
                }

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

            if (!immediate) {
                // When imageView is not visible it snaps straight to the target values, as do
                // controlsBar, doneButton and adjustIcon, instead of animating.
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

            // While locked with imageView hidden, no animation starts at all.
            if (!shouldAnimate || isCameraVisible) {
                rotationAnimator.playTogether(animList);
                rotationAnimator.start();
                applyQueueTransform();
            }

            if (!shouldAnimate) {
                updatePreviewRotation();
            }

            // After an unlocked change during a switch, restart the preview only if the size or
            // encoder output would differ. Recording is stopped in either case.
            if (!shouldAnimate && isSwitching()) {
                if (needsPreviewRestart()) {
                    cameraId = -1;
                    pausePlayback();
                    prepareCamera();
                    clearQueue();
                }
                stopVideoRecording();
            }
        }
    }

    /**
     * Returns true when there is no preview size yet. Otherwise it returns true only while
     * switching and when the chosen preview size or the encoder output size would change.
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
            // The ratio is always at least 1 whichever side is longer, rounded to two digits. For
            // example, 1080 x 1920 gives 1.78.
            float targetRatio = width > height ? (float) width / height : (float) height / width;
            final float ratio = AppTextUtils.roundToDigits(targetRatio, 2);
            Camera.Size nextSize = chooseOptimalSize(cameraParams.getSupportedPreviewSizes(), ratio, AppConstants.defaultWidth);

            final EncoderSpecs outSpecs = EncoderSpecs.createSpecs(cameraParams, previewSize.width, previewSize.height, cameraRotation, isSidewaysOrientation());
            outSpecs.setQuality(videoQuality);
            if (nextSize.width == preSize.width && nextSize.height == preSize.height && cameraSettings != null && ViewUtils.isSameSize(cameraSettings.outSize, outSpecs.outSize)) {
                isSwitching = false;
            }
        }
        return isSwitching;
    }

    /**
     * Uses getOrientationForPreview(), while isSidewaysOrientation() uses preferredOrientation, so
     * the two can disagree while the orientation is locked.
     */
    public boolean isRotatedOrientation() {
        int rotation = getOrientationForPreview();
        return rotation == 2 || rotation == 4;
    }

    public boolean isSidewaysOrientation() {
        int rotation = preferredOrientation;
        return rotation == 2 || rotation == 4;
    }

    /**
     * Does nothing when hideDoneButton is set. Each view change happens only on a real state
     * change, tracked by isEnabled and enabledState.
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

    /**
     * Passes false, so this acts only when recording is locked, a capture is running, or clap is
     * paused.
     */
    private void hideRecordControls() {
        showRecordControls(false);
    }

    /**
     * With recording locked the view stays in capture mode with both overlays hidden. Otherwise
     * the controls are reset only when isUnlocked is true, a capture is running, or clap is
     * paused.
     */
    private void showRecordControls(boolean isUnlocked) {
        if (isRecordingLocked) {
            isCapturing = true;
            cameraOverlayView.setVisibility(GONE);
            overlayView.setVisibility(GONE);
        } else if (isUnlocked || this.isCapturing || clapPaused) {
            // Only reached when isRecordingLocked is false, so this always clears isCapturing.
            isCapturing = isRecordingLocked;
            recordProgressBar.setVisibility(GONE);
            // Posted so the countdown text is cleared on the UI queue after this update.
            countdownText.post(() -> clearTimerText());
            cameraOverlayView.setTranslationX(0);
            cameraOverlayView.setAlpha(1f);
            cameraOverlayView.setVisibility(VISIBLE);
            setViewInteractive(cameraOverlayView, true);
            // Returns the recording overlay to its hidden, shrunken starting state.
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
     * No-op when the state is unchanged, so repeated calls do not replay the visibility and scale
     * changes.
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
     * Clickable and focusable change together so a hidden overlay neither takes touches nor
     * receives focus.
     */
    void setViewInteractive(View view, boolean visible) {
        view.setClickable(visible);
        view.setFocusable(visible);
    }
}
