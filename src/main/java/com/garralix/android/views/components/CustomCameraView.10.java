package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.EncoderSpecs;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.Logger;
import com.garralix.android.util.NativeBufferUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.Tooltip;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.LevelView;
import com.garralix.android.views.listeners.BitmapListener;
import com.garralix.android.views.listeners.CameraStateListener;
import com.garralix.android.views.listeners.FinishCallback;
import com.garralix.android.views.listeners.PictureListener;
import com.garralix.android.views.sensors.SensorHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Camera preview host that also acts as the encoder's buffer provider. It keeps two FIFO pools of
 * native ByteBuffers: output frames sized outFrameBytes and crop input frames sized
 * targetFrameBytes.
 */
public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener,
        VideoEncoderFromBuffer.BufferProvider,
        CameraStateListener,
        BitmapListener,
        PictureListener {

    public static boolean longPressEnabled = true;

    /**
     * Always returns false. As a MediaPlayer error-listener result, that means the error counts as
     * unhandled.
     */
    private static boolean logMediaError(String sound, MediaPlayer mp, int what, int extra) {
        ErrorLogger.logError(new Exception("what[" + what + "] extra[" + extra + "] ringtone[" + sound + "]"));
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
     * The shutter sound plays only while long press is enabled and recording is not locked.
     */
    boolean isShutterSoundEnabled() {
        if (!longPressEnabled) {
            return false;
        }
        return !isRecordingLocked;
    }

    public int getRotationAngleForPreview() {
        return getOrientationOffset(getOrientationForPreview());
    }

    private TextureView textureView;
    AtomicInteger mPendingCaptures = new AtomicInteger(0);

    private int mPreviewTopOffset;
    private int mWidth;
    private int mHeight;

    private Camera camera;
    private LevelView levelView;


    /**
     * Orientation codes 2 and 4 are the landscape ones; every other value counts as portrait.
     */
    public boolean isLandscapeOrientation(int target) {
        return target == 2 || target == 4;
    }

    /**
     * Maps an orientation code to a preview offset in degrees: 2 gives 270, 4 gives 90, and
     * anything else gives 0.
     */
    public int getOrientationOffset(int orient) {
        if (orient == 2) {
            return 270;
        }
        if (orient == 4) {
            return 90;
        }
        return 0;
    }

    /**
     * Defines callbacks for camera state change events.
     */
    public interface RecordingListener {
        void onShow();
        void onHide();
    }

    public interface CaptureCallback {
        void onCaptureStart();
        void onPictureReady(PictureCapture picture);

        void onCaptureError(Exception error);
        void onPhotoSaved(File savedFile, Uri savedUri, Bitmap bitmap, int width, int height, int orientation);
    }

    public interface OrientationProvider {
        int getCurrentOrientation();
    }

    int droppedCount = 0;
    int frameCount = 0;
    private byte[] mFrameDataOutput;
    LinkedList<ByteBuffer> freeBuffers = new LinkedList<>();
    LinkedList<ByteBuffer> mCropPool = new LinkedList<>();

    /**
     * Returns one shared array that is reused across calls, so each call may overwrite what the
     * previous caller received. It is reallocated only when outFrameBytes changes length.
     */
    public byte[] getFrameDataOutputTemp() {
        if (mFrameDataOutput == null || mFrameDataOutput.length != cameraSettings.outFrameBytes) {
            mFrameDataOutput = new byte[cameraSettings.outFrameBytes];
        }
        return mFrameDataOutput;
    }

    private boolean buffersReady;
    boolean isQueueRunning = false;

    public void setupBuffersIfNeeded(EncoderSpecs settings) {
        if (lastTapTime != (long) cameraSettings.outFrameBytes) {
            isQueueRunning = false;
            freeBuffers.clear();
            mCropPool.clear();
        }

        boolean ready = buffersReady;
        if (ready) {
            setupCameraPreviewBuffers(ready);
            buffersReady = ready;
        }

        // Create our buffer pools: pre-allocate one output buffer and three crop buffers
        if (!isQueueRunning) {
            // Each obtain call takes from the pool when the pool holds a buffer and allocates
            // otherwise. Handing the buffers straight back leaves one output buffer and three crop
            // buffers waiting in the pools.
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
            // Later calls skip the pre-allocation until this flag is cleared again.
            isQueueRunning = true;
        }
    }

    /**
     * The output pool holds at most 40 buffers. Any extra buffer is freed natively, so the caller
     * must not touch it after this call. Errors are logged and swallowed.
     */
    public void recycleOutputBuffer(ByteBuffer buf) {
        try {
            if (freeBuffers.size() < 40) {
                freeBuffers.addLast(buf);
            } else {
                NativeBufferUtils.freeNativeBuffer(buf);
            }
        } catch (Exception error) {
            Logger.logError(error);
        }
    }

    @Override
    public ByteBuffer obtainOutputBuffer(Stopwatch sw, EncoderSpecs settings) {
        ByteBuffer buffer = null;
        if (freeBuffers.size() > 0) {
            try {
                buffer = freeBuffers.remove();
            } catch (Exception error) {
                Logger.logError(error);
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

    @Override
    public void releaseBuffer(ByteBuffer buffer) {
        try {
            if (mCropPool.size() < 25) {
                mCropPool.addLast(buffer);
            } else {
                NativeBufferUtils.freeNativeBuffer(buffer);
            }
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    @Override
    public ByteBuffer obtainInputBuffer(Stopwatch sw, EncoderSpecs settings) {
        ByteBuffer b = null;
        try {
            if (mCropPool.size() > 0) {
                try {
                    b = mCropPool.remove();
                } catch (Throwable e) {
                    Logger.logError(e);
                }
            }
            if (b == null) {
                b = NativeBufferUtils.allocNativeBuffer(settings.targetFrameBytes);
                droppedCount++;
            }
            b.rewind();
        } catch (Throwable e) {
            ErrorLogger.logError(e);
        }
        return b;
    }

    /**
     * Returns the live pool list itself, so changes made through it change the pool.
     */
    public LinkedList<ByteBuffer> getTransformOutputPool() {
        return freeBuffers;
    }

    public LinkedList<ByteBuffer> getTransformCropPool() {
        return mCropPool;
    }

    /**
     * These counters count fresh native allocations only. Buffers taken from a pool are not
     * counted.
     */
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

    private TextView mStatusText;
    boolean mTextVisible;
    Handler mTextHandler;
    Animator mTextAnimator;
    int cameraFacing;
    private View mSettingsButton;

    /**
     * Fades the status text in or out over 200 ms. Returns the animator that was started, or null
     * when the requested state already holds. cameraFacing stores the string resource id currently
     * shown.
     */
    public Animator animateTextOverlay(final boolean b, final int stringResId) {
        if (mTextVisible == b) {
            /**
             * Already showing a different message: hide it first and show
             * the new one once the fade-out has finished.
             */
            boolean flagReversing = cameraFacing != stringResId;
            if (b && flagReversing) {
                // The recursive call flips the state and returns the fade-out animator. The
                // re-show runs from that animator's end listener, after the text is already GONE.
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
        // Removes any pending auto-hide so an earlier message's 2-second timer cannot hide the
        // text being shown now.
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

        // The fade starts from the current alpha, so reversing halfway through a fade does not
        // jump.
        mTextAnimator = ObjectAnimator.ofFloat(mStatusText, View.ALPHA, new float[]{mStatusText.getAlpha(), targetAlpha});
        mTextAnimator.setDuration(200);
        mTextAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (b) {
                    // Shown text hides itself 2000 ms after its fade-in ends. A message is visible
                    // for about 200 + 2000 + 200 ms in total.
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

    boolean continuousMode;
    AnimatorSet mButtonsAnimator;
    private View exposureMarkerContainer;
    private View controlsView;
    private View lockToggleView;
    private View landscapeLockIcon;
    boolean isToolbarHidden;
    private LinearLayout mToolbarContainer;
    private TextView mSceneLabel;

    private EncoderSpecs cameraSettings;

    public boolean isRecordingLocked = false;

    /**
     * continuousMode records whether the exposure markers are shown. A call asking for the current
     * state does nothing. Otherwise the markers scale to 1 or 0 over 250 ms.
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
            // The container is made visible before the scale-up starts, so the growing markers can
            // be seen.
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

    private boolean mZoomSupported;
    private View mExposureControl;

    /**
     * Only applied when there is a camera, isSwitching() is true and zoom is supported.
     * Camera.Parameters.setZoom takes a value from 0 to getMaxZoom().
     */
    public void setZoom(int progress) {
        if (camera != null && isSwitching() && mZoomSupported) {
            Camera.Parameters params = getCameraParameters();
            params.setZoom(progress);
            camera.setParameters(params);
        }
    }

    boolean exposureLocked;

    /**
     * exposureLocked records whether the exposure control is shown. Nothing happens unless zoom is
     * supported and the requested state differs from the current one.
     */
    private void animateOptions(final boolean b, boolean animate) {
        if (mZoomSupported && (b && !exposureLocked || !b && exposureLocked)) {
            exposureLocked = b;
            if (b) {
                mExposureControl.setVisibility(View.VISIBLE);
            }
            float targetAlpha = !b ? 0.f : 1.f;
            if (animate) {
                // The alpha animation runs over 250 ms. On a hide, the view becomes GONE only when
                // the fade ends, so it stays touchable while it fades.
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

    AnimatorSet animations;

    /**
     * Builds one toolbar button per non-empty mode, with the mode's capitalised first letter as
     * its icon. The flag is set after the first build so later calls add nothing. A null or empty
     * list leaves the flag unset.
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

    String currentFocusMode;
    /**
     * The mode is stored and saved to the session even when isSwitching() is false and the camera
     * is not updated. The label uses substring(0, 1), so the mode must be non-empty.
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
                ErrorLogger.logError(e);
            }
            final String letter = sceneMode.substring(0, 1).toUpperCase();
            mSceneLabel.setText(letter);
            if (animated) {
                refreshView();
            }
        }
    }


    public static class UnsupportedCameraPreviewSizeException extends Exception {
    }

    public static class UnsupportedCameraPictureSizeException extends Exception {
    }

    public void onResume() {
    }

    /**
     * The level view is updated only while isSwitching() is true. The sensor handler gets every
     * event as long as a host activity is set.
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

    /**
     * Candidate camera parameters for the options dialog. Only the ones the current camera reports
     * are listed.
     */
    static String[] EXPOSURE_PARAM_NAMES = new String[]{
            "iso", "iso-speed", "contrast", "sharpness", "saturation"
    };
    /**
     * Static, so these are shared by every instance of this view. The keys and labels are parallel
     * arrays indexed the same way as the dialog rows.
     */
    static String[] exposureParamKeys = null;
    static String[] sOptionLabels = null;
    static HashMap<String, Integer> extraParams = new HashMap<>();
    public File outputFile;

    static int MODE_PHOTO = 1;
    static int MODE_VIDEO = 2;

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
     * For a range option, "contrast" needs both "min-contrast" and "max-contrast" in the
     * parameters. For a list option, "iso" needs "iso-values". Without a camera, nothing counts as
     * supported.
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


    public void setupOptionsButton() {
        flashButton = findViewById(R.id.custom_options_container);
        flashButton.setVisibility(VISIBLE);

        CustomCameraView self = this;
        flashButton.setOnClickListener(
                v -> self.showOptionsDialog(v)
        );
    }

    /**
     * Keeps only the supported parameters and builds readable labels: "iso-speed" becomes
     * capitalizeWords("iso speed"). Slider values are restored from the session into extraParams.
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
        // With no supported options, the options button is hidden.
        if (!hasOptions()) {
            flashButton.setVisibility(View.GONE);
        }
        // Marks the options as built, so showOptionsDialog builds them only once.
        hideScheduled = true;
    }

    public boolean hasOptions() {
        return exposureParamKeys != null && exposureParamKeys.length > 0;
    }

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
                                // The row index selects both the key and the label, so the two
                                // arrays must stay in the same order.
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


    private void showListDialog(final String key, String title) {
        if (hostActivity != null) {
            Camera.Parameters params = getCameraParameters();
            String stringVals = params.get(key + "-values");
            if (stringVals != null) {
                // The parameter holds comma-separated values. For example, "auto,100,200" gives
                // three rows, and the chosen string is set as it is.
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

    private void showSliderDialog(final String key, String title) {
        if (hostActivity != null) {
            final Camera.Parameters params = getCameraParameters();
            String curVal = params.get(key);
            String minValue = params.get("min-" + key);
            String maxValue = params.get("max-" + key);
            if (minValue != null && maxValue != null) {
                // Anything after a decimal point is dropped before parsing: "-2.5" becomes -2 and
                // "3.0" becomes 3. An empty current value falls back to the minimum.
                minValue = minValue.contains(".") ? minValue.split("\\.")[0] : minValue;
                maxValue = maxValue.contains(".") ? maxValue.split("\\.")[0] : maxValue;
                int minInt = Integer.parseInt(minValue);
                int maxInt = Integer.parseInt(maxValue);
                int current = TextUtils.isEmpty(curVal) ? minInt : Integer.parseInt(curVal);
                // Only slider options are saved to the session and mirrored in extraParams.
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

    Handler mFocusHandler = new Handler();

    float focusX, focusY, mFocusCenterX, dragOffset;

    /**
     * When any crop bound is null, focus goes to a zero-size area at the view centre offset by
     * mPreviewTopOffset. For example, 1080x1920 with offset 100 gives (540, 1060). The centre is
     * computed only when mFocusArea is first created.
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

    /**
     * Cancels only the pending refocus. It does nothing after release or when continuous focus is
     * off.
     */
    public void stopFocusTimer() {
        if (isReleased) {
            return;
        }
        if (continuousFocusEnabled) {
            mFocusHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each sensor event restarts a 1500 ms timer, so refocusing happens only after 1.5 s with no
     * sensor events.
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

    OrientationProvider mOrientationListener;

    View flashButton;

    long lastTapTime;

    boolean hideScheduled;

    public void onPause() {

    }

    int mDisplayRotation;

    public void setCameraStateListener(RecordingListener b) {
        listener = b;
    }

    RecordingListener listener;

    Tooltip tooltip;

    private boolean continuousFocusEnabled = true;

    private Float cropLeft, cropTop, cropRight, cropBottom;
    private Rect mFocusArea;

    boolean flipped = false;

    private boolean isReleased;


    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setOrientationListener(OrientationProvider listener) {
        mOrientationListener = listener;
    }

    /**
     * Maps a Surface rotation constant to degrees. Unknown values map to 0.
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

    /**
     * Dims the given view to 70% alpha while it is pressed and restores full alpha on release.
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

    // Holds the saved picture, or the error raised while saving it
    private static class CaptureResult {
        File file;
        Uri uri;
        Bitmap bitmap;
        Exception error;
    }

    public void onDestroy() {

    }

    boolean jpegSupported;
    boolean isPaused;
    Activity hostActivity;
}
