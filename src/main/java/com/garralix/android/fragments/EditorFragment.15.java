package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.AudioTrack;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popup.ItemPickerPopup;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;
import com.garralix.android.views.videotrimmer.listeners.TrimVideoListener;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleListener, CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject> {

    boolean busy;

    private Button addStepButton;
    private CustomCameraView cameraView;
    private ViewGroup contentContainer;
    private FrameLayout contentFrame;
    List<JSONObject> selectedItems;
    private View footerView;
    private boolean isLocked;
    private TextView materialsText;
    private int overlayMargin;
    private View dragHandle;
    private View bottomBar2;
    int imageColumns = 1;
    int dragPosition;

    class MaterialRow extends RowBase {

        View container;
        boolean expanded;
        Long rowId;

        MaterialRow(EditText editText, View container, Long rid, boolean expanded, View exp) {
            this.inputField = editText;
            this.container = container;
            this.rowId = rid;
            this.expanded = expanded;
        }

        /**
         * Rows of this kind ignore primary visibility requests.
         */
        @Override
        public void setPrimaryVisible(boolean visible, boolean op) {
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Handle at most one reading every 150 ms
        if (lastSaveTime2 != 0 &&
                System.currentTimeMillis() - lastSaveTime2 < 150) {
            return;
        }

        lastSaveTime2 = System.currentTimeMillis();
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // The format is built once, on the first accelerometer reading, and truncates to one
            // decimal, so 2.79 becomes "2.7".
            if (numberFormat == null) {
                numberFormat = new DecimalFormat("#.#");
                numberFormat.setRoundingMode(RoundingMode.DOWN);
            }

            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];

            final float dX = Math.abs(x - lastAccelX);
            final float dY = Math.abs(y - lastAccelY);
            // dragThreshold holds the previous z reading at this point, not a threshold. It is
            // overwritten with the new z below.
            final float dZ = Math.abs(z - dragThreshold);
            final boolean translationX = dX > 0.1f || dY > 0.1f || dZ > 0.1f;

            // While neither the camera nor an animation is active, the idle timer is cancelled.
            // Otherwise only a change above 0.1 on some axis counts as activity.
            if (!isCameraActive && !isAnimating) {
                cancelIdleTimer();
            } else
                if (translationX) {
                    onIdleCheck();
                }

            lastAccelX = x;
            lastAccelY = y;
            dragThreshold = z;

            int flag;
            // The angle is only computed when the horizontal pull is at least half the z reading,
            // because a device lying flat has no usable direction. For example, x=3, y=0, z=6
            // gives 9*4=36 >= 36, so it passes; flat readings give -1 instead.
            if ((lastAccelX * lastAccelX + lastAccelY * lastAccelY) * 4 >= dragThreshold * dragThreshold) {
                // Tilt angle in degrees, normalized to [0, 360)
                flag = 90 - Math.round((float) Math.atan2(-lastAccelY, lastAccelX) * 57.29578f);
                while (flag >= 360) {
                    flag -= 360;
                }
                while (flag < 0) {
                    flag += 360;
                }
            } else {
                flag = -1;
            }
            // columnCount holds the last raw angle, not a column count. An unchanged angle yields
            // -1 here, so an orientation is only posted when the tilt actually moves.
            if (flag != columnCount) {
                columnCount = flag;
                if (flag != -1) {
                    // Snap the angle to one of four orientation codes
                    if (flag > 45 && flag <= 135) {
                        flag = 2;
                    } else if (flag > 135 && flag <= 225) {
                        flag = 1;
                    } else if (flag > 225 && flag <= 315) {
                        flag = 4;
                    } else {
                        flag = 3;
                    }

                }
            } else {
                flag = -1;
            }

            // rowCount holds the last orientation code that was posted, so a repeat of the same
            // code posts nothing.
            if (flag != -1 && rowCount != flag) {

                rowCount = flag;

                final int newOrientation = rowCount;
                // This drops every pending callback and message on mainHandler, not only an
                // earlier orientation post. Only the last code seen within 200 ms reaches
                // setOrientation.
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setOrientation(newOrientation);
                    }
                }, 200);

            }

            if (cameraView != null) {
                cameraView.dispatchSensorEvent(event);
            }

            // draftTitle, draftDate and maxScale hold the reference x, y and z for stillness. The
            // first reading only sets them and arms the still check.
            if (draftTitle == null && draftDate == null && maxScale == null) {

                draftTitle = lastAccelX;
                draftDate = lastAccelY;
                maxScale = dragThreshold;
                isNewCraft = false;

            } else

                // Device held still: notify the camera once
                if (Math.abs(draftTitle - lastAccelX) < 0.9f && Math.abs(draftDate - lastAccelY) < 0.9f && Math.abs(maxScale - dragThreshold) < 0.9f) {

                    // isNewCraft makes handleSensorEvent fire once per still period. It is cleared
                    // whenever movement of 0.9 or more resets the reference.
                    if (!isNewCraft) {

                        draftTitle = lastAccelX;
                        draftDate = lastAccelY;
                        maxScale = dragThreshold;

                        if (cameraView != null) {
                            cameraView.handleSensorEvent(event);
                        }

                        isNewCraft = true;

                    }
                } else {

                    // Movement on any axis of 0.9 or more moves the reference to this reading and
                    // stops the camera's focus timer.
                    draftTitle = lastAccelX;
                    draftDate = lastAccelY;
                    maxScale = dragThreshold;
                    isNewCraft = false;

                    if (cameraView != null) {
                        cameraView.stopFocusTimer();
                    }

                }
        }
    }

    public interface ToolbarProvider {
        public Stopwatch getToolbar();
    }

    public interface ActionListener {
        public void onAction();
    }

    public interface MediaClickListener {
        public void onMediaClick(CardView cardView, CustomImageView imageView, MediaItem item, JSONObject json);
    }

    private interface DismissListener {
        boolean onFinishDismiss();
    }

    private class ViewJsonPair {
        View view;
        JSONObject json;
    }

    private class CharCountWatcher implements TextWatcher {

        int maxLength;
        TextView counterView;

        public CharCountWatcher(TextView counterView, int max) {
            this.counterView = counterView;
            maxLength = max;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // For example, 12 characters with a max of 80 shows "12 / 80"; null text shows "0 /
            // 80".
            if (editable != null)
                counterView.setText(editable.length() + " / " + maxLength);
            else
                counterView.setText("0" + " / " + maxLength);

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }
    }

    class MediaItem {

        Uri uri;
        String url;
        Long id;
        boolean isLibrary;
        boolean isVideo;
        int progress;
        JSONObject json;

        MediaItem(Uri uri) {
            this.uri = uri;
        }

        MediaItem(JSONObject jsonObject) {
            bind(jsonObject);
        }

        public void bind(JSONObject jsonObject) {

            this.json = jsonObject;
            this.isLibrary = jsonObject.optBoolean("lib", false);
            this.id = jsonObject.optLong("id");
            this.url = jsonObject.optString("url");
            this.progress = jsonObject.optInt("p");
            this.isVideo = jsonObject.optBoolean("isVideo", false);
            // The item is rebuilt from JSON alone. A missing id reads as 0 and a missing url as an
            // empty string.
            this.uri = null;
        }
    }

    class RowBase {

        EditText inputField;
        View actionView;
        View primaryView;
        View bodyView;
        View secondaryView;
        View tertiaryView;

        private RowBase() {
        }

        public void setPrimaryVisible(boolean visible, boolean animated) {
            applyVisibility(primaryView, visible, animated);
        }

        public void setVisible2(boolean visible) {
            setPrimaryVisible2(visible, true);
        }

        public void setPrimaryVisible2(boolean visible, boolean animated) {
            applyVisibility(bodyView, visible, animated);
        }

        public void applyVisibility(View view2, boolean visible, boolean animated) {

            if (view2 == null) {
                return;
            }

            if (visible) {
                // A running animation is cancelled and alpha reset, so a fade that finishes late
                // cannot hide or dim a view that was just shown.
                view2.animate().cancel();
                view2.setAlpha(1f);
                view2.setVisibility(View.VISIBLE);
            } else {
                view2.setVisibility(View.GONE);
            }
        }
    }

    abstract class EmptyStateWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {

            if (editable != null) {

                String set = editable.toString();

                // Only the transitions are reported: length 0 reports empty, and length 1 reports
                // non-empty. Going from empty straight to two or more characters, as with a paste,
                // reports nothing.
                if (set.length() == 0) {
                    onEmptyChanged(true);
                } else

                    if (set.length() == 1) {
                        onEmptyChanged(false);
                    }
            }
        }

        public abstract void onEmptyChanged(boolean empty);

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
    }

    private static class ImageDragShadow extends View.DragShadowBuilder {

        private Drawable shadowDrawable;
        private int shadowWidth;
        private int shadowHeight;

        public ImageDragShadow(CustomImageView view, int alpha) {

            super(view);
            android.graphics.drawable.Drawable inner = view.getDrawable();
            // Only a BitmapDrawable is copied into the shadow. Anything else, or no drawable,
            // gives a light-gray block.
            if (inner != null && inner instanceof BitmapDrawable) {
                androidx.core.graphics.drawable.b_2 dr = androidx.core.graphics.drawable.d.a(view.getContext().getResources(), ((BitmapDrawable) inner).getBitmap());
                dr.a(alpha);
                shadowDrawable = dr;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {

            // Shadow is drawn at twice the size of the dragged view
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;

            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

            shadowSize.set(shadowWidth, shadowHeight);
            // The touch point is the shadow's centre, so a 100x60 view gives a 200x120 shadow
            // touched at (100, 60).
            shadowTouchPoint.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    String headerTitle = LocalizedStrings.getString(R.string.header_materials, new Object[0]);
    float currentScale = -1f;
    private AudioTrack mediaViewHolder;
    boolean automationRequested = false;

    private HashMap<String, AudioTrack> drafts = new HashMap<>();

    private int coreColor;

    boolean audioApplied;

    /**
     * These hold the previous accelerometer x, y and z. The third one is also the z input to the
     * tilt test.
     */
    float lastAccelX;
    float lastAccelY;
    float dragThreshold;
    CustomImageView coverImage;

    String audioTrackId;
    String draftBody;
    boolean stabilizeEnabled;
    JSONObject experienceJson = null;

    ItemPickerPopup<JSONObject> pickerDialog;
    ItemPickerPopup.PickerViewHolder dataSourceCallbacks;
    Map<View, ThumbnailPanel> mediaByView = new HashMap<>();
    Long itemId;
    JSONObject currentItem;
    MediaPlayer mediaPlayer;
    K4LVideoTrimmer videoTrimmer;
    private ObservableScrollView scrollView;

    private ArrayList<JSONObject> audioTracks;

    androidx.appcompat.app.b_2 actionMode;

    public void startVideoTrim(final ThumbnailPanel holder, final Uri uri, String s, final boolean createdFile) {

        // busy allows only one trimmer at a time; stopVideoTrim clears it.
        if (busy) {
            return;
        }
        removeTrimmer();
        busy = true;

        videoTrimmer = new K4LVideoTrimmer(m());
        contentFrame.addView(videoTrimmer);
        // The trimmer is added fully transparent and becomes visible through ViewAnimations.show
        // below.
        videoTrimmer.setAlpha(0f);

        videoTrimmer.setMaxDuration(5);
        videoTrimmer.setOnTrimVideoListener(new TrimVideoListener() {

            @Override
            public void onTrimStarted() {
                runIfActive(() ->
                        clearCancelListener());
            }

            private void clearCancelListener() {
                setOnCancelListener(null);
            }

            @Override
            public void onError(String message) {
                runIfActive(() ->
                        showTrimError());
            }

            private void showTrimError() {
                stopVideoTrim(false, false);
                DialogUtils.showMessageRes(o(), R.string.crop_video_error);
            }

            @Override
            public void onTrimResult(final Uri uri2, final File file, final int width, final int height) {
                runIfActive(() ->
                        applyTrimmedFile(file, holder, width, height));
            }

            private void applyTrimmedFile(File file, ThumbnailPanel holder2, int width, int height) {

                // stopVideoTrim runs before the file is used, which clears busy and starts the
                // trimmer's fade-out.
                hideProgress();
                stopVideoTrim(false, true);

                if (file != null) {

                    final boolean exists = file.exists();
                    // Only an existing, non-empty output file is attached to the step; anything
                    // else shows a toast.
                    if (exists && file.length() > 0) {

                        closeModal2();
                        addMediaToStep(holder2, Uri.fromFile(file), file, null, width, height, null, false, 4, false, exists, null);
                        holder2.refreshVisibility();

                    } else {
                        ToastUtils.showToastRes(o(), R.string.error_message_favorite);
                    }
                } else {
                    ToastUtils.showToastRes(o(), R.string.error_message_favorite);
                }
            }

            @Override
            public void onCancel() {
                // Unlike the UI reset, the temporary file is deleted right away, even if the
                // fragment is no longer active.
                runIfActive(() ->
                        restoreTrimmerState());
                // Remove the temporary file made for trimming
                if (createdFile) {
                    final File file = MediaFileUtils.getFileFromUri(o(), uri);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }

            private void restoreTrimmerState() {
                stopVideoTrim(true, false);
            }
        });

        if (videoTrimmer != null) {
            videoTrimmer.setVideoURI(uri);

            try {
                // A failure here is only logged. Trimming still proceeds without a destination
                // path set by this method.
                final File file = new File(Environment.getExternalStorageDirectory(), "Craftlog" + File.separator + CraftApplication.requireInstance().getConfigValue());
                videoTrimmer.setDestinationPath(file.getAbsolutePath());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            ViewAnimations.show(videoTrimmer, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // When the trimmer is fully shown, at most one of the camera's switching or
                    // queue playback is stopped.
                    if (cameraView.isSwitching()) {
                        cameraView.stopSwitching();
                    } else if (cameraView.isQueuePlaying()) {
                        cameraView.stopQueue();
                    }

                    videoTrimmer.post(videoTrimmer::onShown);
                }
            });
        }
    }

    public void stopVideoTrim(boolean cameraRefesh, boolean animate) {

        // A second call while idle returns at once, so the fade-out and removal run only once per
        // trim.
        if (!busy) {
            return;
        }
        // busy is cleared before the fade-out ends, so a new startVideoTrim can begin while this
        // trimmer is still fading. That method calls removeTrimmer first.
        busy = !busy;
        if (videoTrimmer != null) {

            if (animate) {
                hideAnimated(!cameraRefesh);
            }
            videoTrimmer.onHide();

            ViewAnimations.fadeOut(videoTrimmer, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The camera is restored only after the fade-out ends, and only when
                    // requested. A cancel requests it, while an error or a result does not.
                    if (cameraRefesh) {
                        cameraView.post(() ->
                                restoreCamera());
                    }
                    contentFrame.post(() ->
                            removeTrimmer());
                }

                private void restoreCamera() {
                    cameraView.restore();
                }
            });
        }
    }

    public void refreshOnConfigChange(Configuration configuration) {
        computeInsets();
        refreshModalPreview();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        refreshOnConfigChange(newConfig);
        if (cameraView != null) {
            // This is posted to the camera view so the flag is applied after the configuration
            // change has been handled. imageColumns is what is passed as the flag.
            cameraView.post(this::applyOrientation);
        }
    }

    private void applyOrientation() {
        cameraView.setOrientationFlag(imageColumns);
    }

    private void maybeStartPreview() {
        if (!isActivityTransparent() && x()) {

            // The preview plays only when stabilizing is on, no audio has been applied yet, the
            // cover is fully on screen and the editor is not locked.
            if (stabilizeEnabled &&
                    !audioApplied &&
                    isPickerOnScreen() &&
                    !isLocked) {
                coverImage.play();
            }
        }
    }

    private void maybeStopPreview() {

        if (stabilizeEnabled && coverImage.isPlaying()) {
    coverImage.stopPlayback();}
    }

    final boolean isPickerOnScreen() {
        // Side effect: currentScale keeps the cover's absolute top, replacing its initial -1.
        currentScale = ViewUtils.getAbsoluteTop(coverImage);
        int md = coverImage.getHeight();
        final float startY = currentScale;
        final float endY = startY + md;

        final int scrollTop = scrollView.getScrollY();
        final int scrollBottom = scrollTop + scrollView.getHeight() + overlayMargin;

        // True only when the whole cover image lies strictly inside the visible scroll window,
        // which is extended downward by overlayMargin. For example, scrollY 200, height 800 and
        // margin 100 give 200..1100; an image at 300 with height 400 (300..700) passes.
        return scrollTop < startY && scrollBottom > endY;
    }

    @Override
    public void onTrackSelected(ItemPickerPopup.PickerViewHolder viewHolder, JSONObject item, int index) {

        try {
            // The old playing row is unmarked and redrawn before the playback state is cleared,
            // since dragPosition is needed to find it.
            if (currentItem != null) {
                currentItem.put("playing", false);
                pickerDialog.refreshItem(dragPosition);

            }
            currentItem = null;
            dataSourceCallbacks = null;
            dragPosition = 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // Playback state is already reset when the permission check fails, so nothing stays marked
        // as playing.
        if (!checkPermissions()) {
            DialogUtils.showMessageRes(o(), R.string.timeout_error_message);
            return;
        }

        pickerDialog.hideAnimated(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        // The picked id must be a key in drafts, which loadAutomations fills from the same track
        // list. Otherwise get returns null and reading id throws.
        applyAudioSelection(drafts.get(item.optString("id")).id, null);
        releasePlayer();
    }

    private void applyAudioSelection(String audioTrackId, String draftBody) {

        // This does nothing until experienceJson exists; loadAutomations creates it when its
        // response arrives.
        if (experienceJson == null) {
            return;
        }

        try {

            // An empty argument keeps the last stored id, so both keys are always rewritten with
            // some value, which may be null.
            if (!TextUtils.isEmpty(audioTrackId)) {
                this.audioTrackId = audioTrackId;
                experienceJson.put("audioTrackId", audioTrackId);
            }
            else {
                experienceJson.put("audioTrackId", this.audioTrackId);
            }

            if (!TextUtils.isEmpty(draftBody)) {
                this.draftBody = draftBody;
                experienceJson.put("themeId", draftBody);
            }
            else {
                experienceJson.put("themeId", this.draftBody);
            }

            // Once audio is applied, maybeStartPreview no longer plays the cover preview.
            setOnCancelListener(null);
            audioApplied = true;
            maybeStopPreview();
            if (coverImage != null) {
                coverImage.refresh();
            }
            scheduleSave();

        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

    }

    protected void loadAutomations() {

        // The flag is set before the request is sent, so a second call does nothing even while the
        // first is in flight. A missing or non-positive itemId returns before the flag is set, so
        // a later call can still load.
        if (automationRequested) {
            return;
        }

        if (itemId == null || itemId <= 0) {
            return;
        }

        automationRequested = true;

        if (pickerDialog != null) {
            contentContainer.removeAllViews();
        }

        Api.getUncached("/api/video/editor/create-automations-simple.json", "craftItemId", itemId, "optimizeFor", "editor").send(new ApiCallback() {

            @Override
            public void onResponse(ApiResponse response) {
                // The response must carry a "result" object; every field below is read from it.
                JSONObject json = response.getJson().optJSONObject("result");

                audioTrackId = json.optString("audioTrackId");
                draftBody = json.optString("themeId");

                try {
                    if (experienceJson == null) {
                        experienceJson = new JSONObject();
                    }
                    // Stabilizing defaults to true when the server omits the flag.
                    experienceJson.put("stabilizeVideo", json.optBoolean("stabilizeVideo", true));

                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }
                audioTracks = JsonResponseUtils.toJsonObjectList(json.optJSONArray("audioTracks"));
                selectedItems = JsonResponseUtils.toJsonObjectList(json.optJSONArray("themes"));

                if (audioTracks != null) {
                    int size = audioTracks.size();

                    for (int a = 0; a < size; a++) {

                        JSONObject jobject = audioTracks.get(a);
                        if (jobject != null) {

                            AudioTrack viewHolder = new AudioTrack();
                            viewHolder.json = jobject;
                            viewHolder.id = jobject.optString("id");
                            viewHolder.url = jobject.optString("url");

                            String id = jobject.optString("id");

                            // Remember the track that is currently selected
                            if (audioTrackId != null && id.equals(audioTrackId)) {
                                mediaViewHolder = viewHolder;
                            }

                            // Tracks are keyed by id, so a duplicate id keeps only the last entry.
                            drafts.put(jobject.optString("id"), viewHolder);
                        }
                    }
                }
                // The picker is built only if the fragment is still active when the response
                // arrives.
                runIfActive(() -> showSongPicker());
            }

            private void showSongPicker() {
                ItemPickerPopup.PickerBuilder builder = new ItemPickerPopup.PickerBuilder<>(o(), contentContainer)
                        .setTitle(LocalizedStrings.getString(R.string.song_picker_title, new Object[0]))
                        .setBackgroundColor(ResourceUtils.getColor(R.color.white))
                        .setListener3(new ItemPickerPopup.PickerListener() {

                            @Override
                            public void onHidden() {
                                maybeStartPreview();
                            }

                            @Override
                            public void onShown() {
                                maybeStopPreview();
                            }
                        })
                        .setItems(audioTracks).setItemCallback(EditorFragment.this);

                pickerDialog = builder.build();
            }
        });
    }

    @Override
    public int getItemCount2() {
        return R.layout.list_item_picker_view_audio;
    }

    @Override
    public void onBindItem(final ItemPickerPopup.PickerViewHolder viewHolder, final JSONObject item, final int position) {

        final CustomImageView artworkView = (CustomImageView) viewHolder.findView(R.id.picture);
        final IconTextView playIcon = (IconTextView) viewHolder.findView(R.id.play_icon);
        final IconTextView pauseIcon = (IconTextView) viewHolder.findView(R.id.pause_icon);

        final View.OnClickListener pauseClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // Tapping the item that is already loaded resumes the existing player instead
                    // of reloading it.
                    if (item.equals(currentItem) && mediaPlayer != null) {
                        mediaPlayer.start();
                        attachPauseClick();
                    } else {

                        String id = item.optString("id");
                        final AudioTrack objectData = drafts.get(id);

                        //clean up old data
                        final ItemPickerPopup.PickerViewHolder previous = dataSourceCallbacks;
                        // The previous holder is captured before the fields are overwritten, so
                        // its icons can be reset afterwards.
                        Runnable clean = () -> resetIcons(previous);

                        if (currentItem != null) {
                            currentItem.put("playing", false);
                            if (pickerDialog != null) {
                                pickerDialog.refreshItem(dragPosition);
                            }
                        }

                        item.put("playing", true);
                        currentItem = item;
                        dataSourceCallbacks = viewHolder;
                        dragPosition = position;

                        //release media player, if any
                        releasePlayer();
                        clean.run();

                        preparePlayback(objectData.url);
                        attachPauseClick();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

            private void preparePlayback(String url2) throws IOException {

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(o(), Uri.parse(url2));
                mediaPlayer.setOnPreparedListener(mp -> startOnPrepared(mp));
                mediaPlayer.prepareAsync();
            }

            private void startOnPrepared(MediaPlayer mp) {
                // The listener is cleared so that a later prepare on this player does not start it
                // again.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.start();
            }

            private void attachPauseClick() {
                artworkView.setOnClickListener(v -> resetPlayControl(artworkView, this, playIcon, pauseIcon, v));
                ViewUtils.showOneHideOther(pauseIcon, playIcon);
            }

            private void resetPlayControl(CustomImageView artworkView, View.OnClickListener pauseClick, IconTextView playIcon, IconTextView pauseIcon, View v) {
                try {

                    pausePlayer();
                    artworkView.setOnClickListener(pauseClick);
                    ViewUtils.showOneHideOther(playIcon, pauseIcon);

                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

            private void resetIcons(ItemPickerPopup.PickerViewHolder old) {

                if (old != null) {

                    ViewUtils.showOneHideOther(
                            (IconTextView) old.findView(R.id.play_icon),
                            (IconTextView) old.findView(R.id.pause_icon));
                }
            }
        };

        final View.OnClickListener resetClick = v -> resetPlayControl(artworkView, pauseClick, playIcon, pauseIcon, v);
        // Icons and click handling are rebuilt from the stored "playing" flag, so a rebound row
        // matches the current playback state.
        if (item.optBoolean("playing")) {

            ViewUtils.showOneHideOther(pauseIcon, playIcon);
            artworkView.setOnClickListener(resetClick);

        } else {

            ViewUtils.showOneHideOther(playIcon, pauseIcon);
            artworkView.setOnClickListener(pauseClick);
        }

        viewHolder.findView(R.id.name).setVisibility(item.has("name") ? View.VISIBLE : View.GONE);
        ((TextView) viewHolder.findView(R.id.name)).setText(item.optString("name", ""));
        viewHolder.findView(R.id.album).setVisibility(item.has("releaseName") ? View.VISIBLE : View.GONE);
        ((TextView) viewHolder.findView(R.id.album)).setText(item.optString("releaseName", ""));
        viewHolder.findView(R.id.performer).setVisibility(item.has("performer") ? View.VISIBLE : View.GONE);
        ((TextView) viewHolder.findView(R.id.performer)).setText(item.optString("performer", ""));

        final View selectedTextView = viewHolder.findView(R.id.selected_text_view);
        String selectedTrackId = mediaViewHolder != null ? mediaViewHolder.id : "";
        if (item != null && item.optString("id").equals(selectedTrackId)) {
            selectedTextView.setVisibility(View.VISIBLE);
        } else {
            selectedTextView.setVisibility(View.GONE);
        }

        artworkView.reset();
        artworkView.loadImage(item.optString("imageUrl")).display();
    }

    private void resetPlayControl(CustomImageView artworkView, View.OnClickListener pauseClick, IconTextView ps, IconTextView s, View v) {
        try {

            pausePlayer();
            artworkView.setOnClickListener(pauseClick);
            ViewUtils.showOneHideOther(ps, s);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void releasePlayer() {

        // The field is set to null after release so that later null checks treat the player as
        // gone.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void pausePlayer() {

        if (mediaPlayer != null) {
            // Clearing the prepared listener keeps a pending prepareAsync from starting playback
            // after a pause. seekTo(0) makes the next start begin from the top.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

}
