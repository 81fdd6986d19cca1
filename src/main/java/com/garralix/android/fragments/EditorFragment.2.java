package com.garralix.android.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import com.garralix.android.R;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.popup.AttachmentSearchPopup;
import com.garralix.android.views.popup.ItemPickerPopup;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleListener, CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject> {

    public long offlineId = -1;
    private CustomDragLinearLayout dragLayout;
    private int overlayMargin;
    private int extraOffset;
    private View rootView;
    private FrameLayout overlayContainer;
    private View controlsView;
    private View boardPickerContainer, boardPicker;
    Long itemId;

    JSONObject experienceJson = null;
    LocaleInfo localizer;
    AttachmentSearchPopup bottomSheet;

    boolean hasCapture;

    View bottomOverlay, captureContainer;
    boolean busy;
    List<ThumbnailPanel> directionEditors = new ArrayList<>();

    List<JSONObject> selectedItems;
    int animDuration = 300;

    boolean stabilizeEnabled;

    String audioTrackId;
    Handler delayHandler = new Handler();
    Handler uiHandler = new Handler();
    long lastSaveTime = 0;
    int pendingSelection = -1;
    float currentScale = -1;

    AnimatorSet coverAnimator;

    // Fades in dimming overlays above the drag layout and below the board picker.
    private void showOverlays() {
        openNextStep();
        for (EditorFragment.ThumbnailPanel editor : directionEditors)
            editor.mainView.setEnabled(false);

        // A fade still running would keep writing alpha and fight the new animator, so it is
        // cancelled first.
        if (coverAnimator != null) {
            if (coverAnimator.isRunning()) {
                coverAnimator.cancel();
            }
        }

        hideToolbar();
        clearSelection();
        if (captureContainer == null) {
            captureContainer = new View(m());
            captureContainer.setBackgroundResource(R.color.transparent_black_60);
        }

        if (bottomOverlay == null) {
            bottomOverlay = new View(m());
            bottomOverlay.setBackgroundResource(R.color.transparent_black_60);
        }

        // The single-value animators below start from the current alpha. Resetting to 0 makes
        // every show fade in from fully transparent.
        captureContainer.setAlpha(0);
        captureContainer.setVisibility(View.VISIBLE);
        bottomOverlay.setAlpha(0);
        bottomOverlay.setVisibility(View.VISIBLE);
        controlsView.setAlpha(0);
        controlsView.setVisibility(View.VISIBLE);

        // The top overlay covers everything above the drag layout, minus overlayMargin. For
        // example, a drag layout top of 400 and a margin of 16 give a height of 384.
        int timelineHeight = ViewUtils.getAbsoluteTop(dragLayout) - overlayMargin;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, timelineHeight);
        captureContainer.setLayoutParams(params);

        // The bottom overlay reaches from overlayMargin above the board picker down to the
        // container's bottom, plus extraOffset. For example, bottom 1800, picker top 1500, margin
        // 16 and offset 8 give 324.
        int bottomHeight = overlayContainer.getBottom() - ViewUtils.getAbsoluteTop(boardPicker) + overlayMargin + extraOffset;
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottomHeight, Gravity.BOTTOM | Gravity.LEFT);
        bottomOverlay.setLayoutParams(params);
        // Adding a view that already has a parent throws, so each overlay is attached only once
        // and reused on later shows.
        if (captureContainer.getParent() == null)
            overlayContainer.addView(captureContainer);
        if (bottomOverlay.getParent() == null)
            overlayContainer.addView(bottomOverlay);

        coverAnimator = new AnimatorSet();
        coverAnimator.playTogether(ObjectAnimator.ofFloat(captureContainer, "alpha", 1),
                ObjectAnimator.ofFloat(bottomOverlay, "alpha", 1),
                ObjectAnimator.ofFloat(controlsView, "alpha", 1)
        );

        coverAnimator.setInterpolator(new AccelerateInterpolator());
        coverAnimator.setDuration(animDuration);
        coverAnimator.start();
    }

    // Fades the dimming overlays out and hides them once the animation has finished.
    private void hideOverlays() {
        closeNextStep();
        if (coverAnimator != null) {
            if (coverAnimator.isRunning()) {
                coverAnimator.cancel();
            }
        }

        for (EditorFragment.ThumbnailPanel editor : directionEditors)
            editor.mainView.setEnabled(true);

        coverAnimator = new AnimatorSet();
        // Explicit start and end values make the fade-out always run from fully opaque, even if a
        // show was cancelled halfway.
        coverAnimator.playTogether(ObjectAnimator.ofFloat(captureContainer, "alpha", 1, 0),
                ObjectAnimator.ofFloat(bottomOverlay, "alpha", 1, 0),
                ObjectAnimator.ofFloat(controlsView, "alpha", 1, 0)
        );

        coverAnimator.setDuration(animDuration);
        coverAnimator.setInterpolator(new DecelerateInterpolator());
        coverAnimator.start();

        // This clears every pending callback on delayHandler, not just an earlier hide. Only the
        // latest hide then runs after rapid show/hide toggles.
        delayHandler.removeCallbacksAndMessages(null);
        // Views are set to GONE only after animDuration, so the fade-out plays before they vanish.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EditorFragment.this.scheduleHide();
                EditorFragment.this.showEditorUi();
                if (captureContainer != null)
                    captureContainer.setVisibility(View.GONE);
                if (bottomOverlay != null)
                    bottomOverlay.setVisibility(View.GONE);
                controlsView.setVisibility(View.GONE);
            }
        }, animDuration);
    }

    /**
     * Built lazily once. The ids read on the first call stay fixed for later calls, and a null
     * itemId is passed as 0.
     */
    public AttachmentSearchPopup getPanel() {
        if (bottomSheet == null) {
            long id = itemId != null ? itemId : 0;
            bottomSheet = new AttachmentSearchPopup(m(), rootView, id, offlineId);
            bottomSheet.setCancelable(false);
            bottomSheet.setLocaleInfo(localizer);
        }
        return bottomSheet;
    }

    private class CharCountWatcher implements TextWatcher {
        TextView counterView;
        int maxLength;

        public CharCountWatcher(TextView counterView, int maxLength) {
            this.counterView = counterView;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null)
                counterView.setText(s.length() + " / " + maxLength);
            else
                counterView.setText("0 / " + maxLength);
        }
    }

    private interface DismissListener {
        boolean onFinishDismiss();
    }

    public interface ActionListener {
        void onAction();
    }

    public interface MediaClickListener {
        void onMediaClick(CardView mediaContainer, CustomImageView iv, ErrorReporter errorReporter, JSONObject media);
    }

    /**
     * Stabilisation is on by default. It is off only when experienceJson holds a false
     * "stabilizeVideo" value.
     */
    public boolean shouldStabilizeVideo() {
        if (experienceJson == null)
            return true;
        return experienceJson.optBoolean("stabilizeVideo", true);
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

}
