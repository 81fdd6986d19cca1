package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.garralix.android.R;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popup.ItemPickerPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements ItemPickerPopup.ItemCallback<JSONObject>,
        CustomCameraView.OrientationProvider, LifecycleListener, SensorEventListener {

    AnimatorSet animatorSet;
    boolean directCapture;
    View cameraFrame;
    public int rowCount;
    public int columnCount;
    boolean autoCommit;
    private Button addStepButton;
    boolean isAnimating;
    View idleClickView;
    boolean hasPendingIdle;
    boolean isCameraActive;
    private ViewGroup contentContainer;
    boolean copyPrepared;
    private CustomCameraView cameraView;
    private int bottomInset;
    private int cardWidth;
    private View rootView;
    private EditText captionEdit;
    private ModalContainerView modalContainer;
    private boolean autoSave = true;
    int maxCount = 30;
    private long nextItemId = 1L;
    private boolean cameraActive = false;
    private String deleteLabel = LocalizedStrings.getString(R.string.delete, new Object[0]);
    Handler handler2 = new Handler();
    List<EditTextBinding> bindings = new ArrayList<>();
    String viewLabel = LocalizedStrings.getString(R.string.view, new Object[0]);
    String moveUpLabel = LocalizedStrings.getString(R.string.move_up, new Object[0]);
    String moveDownLabel = LocalizedStrings.getString(R.string.move_down, new Object[0]);
    float[] sensorValues = new float[3];
    int imageColumns = 1;
    Handler delayHandler = new Handler();

    /**
     * Acts only when the value changes. The new value goes to the camera view in direct-capture
     * mode and to the modal container otherwise, and getCurrentOrientation reports it back.
     */
    public void setOrientation(int position) {
        if (imageColumns != position) {
            imageColumns = position;
            if (directCapture) {
                if (cameraView != null) {
                    cameraView.setOrientationFlag(position);
                }
            } else {
                if (modalContainer != null) {
                    modalContainer.setOrientation(position);
                }
            }
        }
    }

    private void cancelIdleTimer() {
        delayHandler.removeCallbacksAndMessages(null);
    }

    private void restartIdleTimer() {
        // Clearing all callbacks first keeps at most one timeout pending. It also drops anything
        // else posted to delayHandler.
        delayHandler.removeCallbacksAndMessages(null);
        delayHandler.postDelayed(this::onIdleTimeout, 120000);
    }

    /**
     * While the overlay is up, this fades it out and then brings the camera back if it is still
     * enabled and the modal is open. Otherwise, activity while the camera is shown pushes the idle
     * timeout back by another two minutes.
     */
    public void onIdleCheck() {
        if (isAnimating) {
            cancelIdleTimer();
            isAnimating = false;
            ViewAnimations.fadeOut(idleClickView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    boolean z = cameraActive && modalContainer.isOpen();
                    if (cameraView != null && z) {
                        cameraView.setVisibility(View.VISIBLE);
                        isCameraActive = true;
                    }
                    if (z && hasPendingIdle) {
                        restartIdleTimer();
                    }
                }
            });
        } else if (isCameraActive) {
            restartIdleTimer();
        }
    }

    /**
     * Runs after 120000 ms (two minutes) with no activity, and only while the camera is shown and
     * no idle overlay is up. It shows the overlay and hides the camera, but only when the camera
     * is enabled and the modal is open.
     */
    public void onIdleTimeout() {
        cancelIdleTimer();
        if (!isAnimating && isCameraActive) {
            isAnimating = true;
            // Records whether the camera was switching when it went idle. onIdleCheck uses this to
            // decide whether to restart the timer after the overlay is dismissed.
            hasPendingIdle = cameraView != null ? cameraView.isSwitching() : false;
            // The overlay view is looked up once, starts fully transparent, and dismisses itself
            // when clicked.
            if (idleClickView == null) {
                idleClickView = rootView.findViewById(R.id.idle_click_view);
                idleClickView.setAlpha(0);
                idleClickView.setOnClickListener(this::onIdleClick);
            }
            ViewAnimations.show(idleClickView);
            if (cameraView != null && cameraActive && modalContainer.isOpen()) {
                cameraView.setVisibility(View.GONE);
                isCameraActive = false;
            }
        }

    }

    private void onIdleClick(View view) {
        onIdleCheck();
    }

    @Override
    public int getCurrentOrientation() {
        return imageColumns;
    }

    private void setBusy(boolean z) {

    }

    private void attachFile(File file, JSONObject json) {

    }

    private void applyLocale(LocaleInfo locale) {

    }

    final void prepareAutoSave() {

    }

    @Override
    public String getTrackingName() {
        return "Editor View";
    }

    public void applyState(boolean switchID, String file, boolean istextshown) {

    }

    public void clearSelection() {

    }

    public void onPositionChanged(int position) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void setSaving(boolean z) {

    }

    private class CharCountWatcher implements TextWatcher {
        TextView counterView;
        int maxLength;

        public CharCountWatcher(TextView view, int maxLength) {
            this.counterView = view;
            this.maxLength = maxLength;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                // Shows the count as "12 / 30". A null Editable shows 0.
                counterView.setText((editable.length() + " / " + maxLength));
            } else {
                counterView.setText("0" + " / " + maxLength);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    }

    class MediaItem {
        Long id;
        JSONObject json;
        String url;
        int progress;
        boolean isVideo;
        boolean isLibrary;
        Uri uri;

        MediaItem(JSONObject json) {
            bind(json);
        }

        /**
         * Missing keys fall back to defaults: id 0, url "", progress 0, and both flags false. uri
         * is cleared so a rebound item does not keep a stale uri.
         */
        public void bind(JSONObject json) {
            this.json = json;
            isLibrary = json.optBoolean("lib", false);

            id = json.optLong("id");

            url = json.optString("url");
            progress = json.optInt("p");
            isVideo = json.optBoolean("isVideo", false);
            uri = null;

        }

        /**
         * An item built from a Uri has no json and a null id.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }

    class ThumbnailPanel extends RowBase {
        public MediaItem selectedItem;
        Long selectedId;
        View secondaryView;
        boolean isExpanded;
        View tertiaryView;
        LinearLayout thumbnailStrip;
        View widthTarget;
        View contentView;
        AppCompatImageView badgeView;
        TextView titleView;
        ValueAnimator widthAnimator;
        EditText captionField;
        TextView counterView;
        View dividerView;
        AnimatorSet hideAnimator;
        AnimatorSet showAnimator;
        LinearLayout itemContainer;
        public View anchorView;
        public int flags;
        LinkedHashMap<CardView, MediaItem> itemViews = new LinkedHashMap<>();
        ArrayList<CardView> cardViews = new ArrayList<>();
        boolean isCollapsed = true;
        List<ItemHolder> entries = new ArrayList<>();

        private ThumbnailPanel() {
            super();
        }

        public AnimatorSet showAnimator() {
            // The animator is inflated on first use and the same instance is reused after that.
            if (showAnimator == null) {
                showAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getAppContext(), R.animator.flip_horizontal_in);
            }
            return showAnimator;
        }

        public AnimatorSet hideAnimator() {
            if (hideAnimator == null) {
                hideAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getAppContext(), R.animator.flip_horizontal_out);
            }
            return hideAnimator;
        }

        /**
         * Adds a row for the given item to this panel, unless an item with the same id is already there.
         */
        public void addEntry(JSONObject json, View view, boolean isClosing) {
            // Returns without adding anything when the panel is detached or json is null.
            if (!isAttached()) {
                return;
            }
            if (json == null) {
                return;
            }
            // Duplicates are found by "id". An incoming item without an id reads as -1, while a
            // stored item without an id reads as 0, so two items that both lack an id never match
            // each other.
            for (ItemHolder holder : entries) {
                if (json.optLong("id", -1) == holder.json.optLong("id")) {
                    return;
                }
            }

            ItemHolder itemHolder = new ItemHolder();
            itemHolder.view = view;
            itemHolder.json = json;
            view.findViewById(R.id.touch_feedback_view).setOnClickListener(new View.OnClickListener() {

                // Swaps the row at index with its neighbour above or below and animates both rows into place
                void moveEntry(int index, boolean up) {
                    // Swaps the row at index with its neighbour (index - 1 when moving up, index +
                    // 1 when down) in both itemContainer and entries, so child order and list
                    // order stay the same. The caller must only pass a direction that has a
                    // neighbour; the menu built in onClick only offers such moves.
                    int index2 = (up ? -1 : 1) + index;
                    ItemHolder holder2 = entries.get(index2);
                    itemContainer.removeView(holder2.view);
                    itemContainer.addView(holder2.view, index);
                    Collections.swap(entries, index, index2);
                    // Each row first jumps to its new slot and is then shifted back by its own
                    // height, so it starts where it was and slides into place over 200 ms. For
                    // example, with 120 px rows moving up, this row starts at +120 and the other
                    // row at -120, and both animate to 0.
                    int offset = itemHolder.view.getMeasuredHeight();
                    itemHolder.view.setTranslationY(!up ? -offset : offset);
                    itemHolder.view.animate().setDuration(200).translationY(0);
                    int offset2 = holder2.view.getMeasuredHeight();
                    holder2.view.setTranslationY(up ? -offset2 : offset2);
                    holder2.view.animate().setDuration(200).translationY(0);
                }

                @Override
                public void onClick(View v) {
                    // The index is read when the row is tapped and used later when the dialog
                    // answers. The first row only gets "move down" if there is a second row, and
                    // the last row only gets "move up". A single row offers just view and delete.
                    int holderIndex = entries.indexOf(itemHolder);
                    String[] items;
                    if (holderIndex == 0) {
                        if (entries.size() > 1) {
                            items = new String[]{viewLabel, deleteLabel, moveDownLabel};
                        } else {
                            items = new String[]{viewLabel, deleteLabel};
                        }
                    } else if (entries.indexOf(itemHolder) == entries.size() - 1) {
                        items = new String[]{viewLabel, deleteLabel, moveUpLabel};
                    } else {
                        items = new String[]{viewLabel, deleteLabel, moveUpLabel, moveDownLabel};
                    }
                    DialogUtils.showListDialog(getHostContext(), "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen entry is matched by label text rather than by position,
                            // so the four labels must be distinct strings.
                            if (viewLabel.equals(items[which])) {
                                IntentLauncher.openCraftItem(getHostContext(), json);
                            } else if (deleteLabel.equals(items[which])) {
                                entries.remove(itemHolder);
                                removeEntryView(itemHolder.view, true);
                            } else if (moveUpLabel.equals(items[which])) {
                                moveEntry(holderIndex, true);
                            } else if (moveDownLabel.equals(items[which])) {
                                moveEntry(holderIndex, false);
                            }
                        }
                    }, items);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each row is spaced from the one above it by bottomInset.
            params.topMargin = bottomInset;


            entries.add(itemHolder);
            itemContainer.addView(view, params);
        }

        /**
         * A save is scheduled even when the view was already gone from the container.
         */
        public void removeEntryView(View entryView, boolean remove) {
            if (itemContainer.indexOfChild(entryView) != -1) {
                itemContainer.removeView(entryView);
            }
            scheduleSave();
        }

        @Override
        public void setPrimaryVisible(boolean show, boolean isClosing) {
            // While expanded, the primary view stays visible whatever show asks for. Otherwise the
            // change is applied without animation.
            if (isExpanded) {
                primaryView.setVisibility(View.VISIBLE);
            } else {
                boolean lollipopOrLater = AndroidVersions.LOLLIPOP_OR_LATER;
                super.setPrimaryVisible(show, false);
            }
        }

        public void expand() {
            // Runs only while isCollapsed is false, and sets it to true. The width animates from
            // its current value to cardWidth, so an interrupted collapse resumes from its current
            // width. For example, it goes from 150 to 300 over 200 ms.
            boolean isCollapsed = this.isCollapsed;
            if (isCollapsed) {

                return;
            }
            // Cancelling the running animator keeps two animators from writing the same width.
            if (widthAnimator != null && widthAnimator.isRunning()) {
                widthAnimator.cancel();
            }
            this.isCollapsed = true;
            widthAnimator = ValueAnimator.ofInt(widthTarget.getLayoutParams().width, cardWidth);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    widthTarget.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                    widthTarget.requestLayout();
                }
            });
            widthAnimator.setDuration(200);
            widthAnimator.start();
        }

        /**
         * Sets isCollapsed to false and animates the width from its current value down to 0 over
         * 200 ms.
         */
        public void collapse() {
            if (widthAnimator != null && widthAnimator.isRunning()) {
                widthAnimator.cancel();
            }
            isCollapsed = false;
            widthAnimator = ValueAnimator.ofInt(widthTarget.getLayoutParams().width, 0);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    widthTarget.getLayoutParams().width = val;
                    widthTarget.requestLayout();
                }
            });
            widthAnimator.setDuration(200);
            widthAnimator.start();
        }

        public boolean isFull() {
            return cardViews.size() >= 3;
        }

        public void updateLimit() {
            // Three cards is the limit. Reaching it triggers a collapse after 100 ms, and dropping
            // below it expands the panel again.
            if (cardViews.size() >= 3 && isCollapsed) {
                handler2.postDelayed(() -> collapseDelayed(), 100);
            } else if (cardViews.size() < 3) {
                if (!isCollapsed) {
                    expand();
                }
            }
        }

        private void collapseDelayed() {
            collapse();
        }

        public void refreshVisibility() {
            onVisibilityChanged(cardViews.size() > 0, true);
        }

        public boolean isEmptyState() {
            // The panel counts as empty only when both caption fields are empty and it holds no
            // cards.
            boolean isEmpty = TextUtils.isEmpty(captionField.getText());
            if (!isEmpty || !TextUtils.isEmpty(captionEdit.getText()) || cardViews.size() != 0) {
                isEmpty = false;
            }
            return isEmpty;
        }

        /**
         * True only when every bit of flag is set. With flags 0b0110, hasFlag(0b0010) is true and
         * hasFlag(0b0011) is false.
         */
        public boolean hasFlag(int flag) {
            return ((flags & flag) == flag);
        }

        public void setFlag(int flag) {
            if ((flags & flag) != flag) {
                flags |= flag;
            }
        }

        /**
         * Clears the bits only when all of them are set. With flags 0b0010, clearFlag(0b0011)
         * leaves flags unchanged.
         */
        public void clearFlag(int mask) {
            if ((flags & mask) == mask) {
                flags &= ~mask;
            }
        }

        /**
         * Ids come from one counter on the fragment that starts at 1, so they are unique across
         * all panels, not just this one.
         */
        public void assignId() {
            selectedId = nextItemId;
            nextItemId++;
        }

        public void onVisibilityChanged(boolean visible, boolean animate) {

        }
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    class TextRow extends RowBase {
        View rowView;
        Long rowId;
        boolean active;

        TextRow(EditText text, View rowView, Long rowId, boolean active, View view) {
            super();
            inputField = text;
            this.rowView = rowView;
            this.rowId = rowId;
            this.active = active;
        }

        @Override
        public void setPrimaryVisible(boolean visible, boolean animated) {

        }
    }

    class RowBase {
        View primaryView;
        View actionView;
        View extraView;
        EditText inputField;
        View bodyView;
        View headerView;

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

        public void applyVisibility(View view, boolean visible, boolean animated) {
            if (view == null) {
                return;
            }
            // Any running animation is cancelled and alpha is reset to 1, so a partial fade cannot
            // leave a shown view half transparent. Hiding is immediate. A null view is ignored.
            if (visible) {
                view.animate().cancel();
                view.setAlpha(1f);
                view.setVisibility(View.VISIBLE);

            } else {
                view.setVisibility(View.GONE);


            }
        }
    }

    abstract class EmptyStateWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Reports only at length 0 (empty) and length 1 (no longer empty). A change that goes
            // from empty straight to two or more characters, or back, produces no call.
            if (s != null) {
                String text = s.toString();
                if (text.length() == 0) {
                    onEmptyChanged(true);
                } else if (text.length() == 1) {
                    onEmptyChanged(false);
                }
            }
        }

        abstract public void onEmptyChanged(boolean isEmpty);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    class EditTextBinding {
        public Handler handler;
        boolean isDetached = false;
        EditText editText;
        String lastText;
        IconTextView iconView;
        View.OnFocusChangeListener externalFocusListener;
        FocusSyncListener focusListener;
        TextSyncWatcher textWatcher;

        public EditTextBinding(EditText text, IconTextView iconTextView, View.OnFocusChangeListener listener) {
            editText = text;
            // lastText is the baseline used to detect real edits. Only a change away from it marks
            // the field dirty.
            lastText = text.getText().toString();
            iconView = iconTextView;
            externalFocusListener = listener;
            focusListener = new FocusSyncListener();
            text.setOnFocusChangeListener(focusListener);
            textWatcher = new TextSyncWatcher();
            text.addTextChangedListener(textWatcher);
            // Each binding registers itself with the fragment when it is created.
            bindings.add(this);
        }

        public void unbind() {
            editText.removeTextChangedListener(textWatcher);
            editText.setOnFocusChangeListener(null);
            isDetached = true;
        }

        public void rebind() {
            // Reattaches only after unbind, so the watcher is not added twice through this path.
            if (isDetached) {
                isDetached = false;
                editText.addTextChangedListener(textWatcher);
                editText.setOnFocusChangeListener(focusListener);
            }
        }

        private class TextSyncWatcher implements TextWatcher {

            @Override
            public void afterTextChanged(Editable s) {
                syncText();
            }

            protected void syncText() {
                String value = editText.getText().toString();
                if (!lastText.equals(value)) {
                    lastText = value;
                    getEditor().addDirtyView(editText);
                    // The icon is refreshed only for non-empty text and only while the activity is
                    // still running.
                    if (iconView != null && !TextUtils.isEmpty(value) && getHostActivity() != null && !getHostActivity().isFinishing()) {
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyIconText(iconView);
                            }
                        });
                    }
                }
            }

            protected void noop() {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        }

        private class FocusSyncListener implements View.OnFocusChangeListener {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On blur, the icon falls back when the text is empty. Any change not yet recorded
                // is compared against lastText and marked dirty, and then edits stop being
                // tracked.
                if (!hasFocus) {
                    String value = editText.getText().toString();
                    if (iconView != null) {
                        if (TextUtils.isEmpty(value)) {
                            applyFallbackIcon(iconView);
                        } else {
                            applyIconText(iconView);
                        }
                    }
                    if (!lastText.equals(value)) {
                        lastText = value;
                        textWatcher.noop();
                        addDirtyView(editText);
                    }
                    editText.removeTextChangedListener(textWatcher);
                } else {
                    // On focus, the baseline is reset to the current text before tracking resumes.
                    lastText = editText.getText().toString();
                    editText.addTextChangedListener(textWatcher);
                }
                // The external listener always runs after the internal sync, for both focus gain
                // and loss.
                if (externalFocusListener != null) {
                    externalFocusListener.onFocusChange(v, hasFocus);
                }
            }
        }

        final EditorFragment getEditor() {
            return EditorFragment.this;
        }
    }

    private interface CompletionListener {

        void onComplete();

    }

    private static class ThumbnailDragShadow extends View.DragShadowBuilder {
        private int width;
        private int height;
        private Drawable shadowDrawable;

        public ThumbnailDragShadow(CustomImageView view, int option) {
            super(view);
            Drawable drawable = view.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(view.getContext()
                        .getResources(), ((BitmapDrawable) drawable).getBitmap());
                rounded.a(option);
                shadowDrawable = rounded;
            } else {
                // Drawables that are not bitmaps are replaced by a plain color, so a shadow is
                // always drawn.
                shadowDrawable = new ColorDrawable(-3355444);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            // The shadow is twice the view's size and is held at its center. For example, an 80x60
            // view gives a 160x120 shadow touched at (80, 60).
            width = getView().getWidth() * 2;
            height = getView().getHeight() * 2;
            shadowDrawable.setBounds(0, 0, width, height);
            outShadowSize.set(width, height);
            outShadowTouchPoint.set(width / 2, height / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    public interface MediaClickListener {

        void onMediaClick(CardView view, CustomImageView imageView, MediaItem item, JSONObject itemData);

    }

    interface RefreshListener {

        void onRefresh();

    }

    private interface DismissListener {

        boolean onFinishDismiss();

    }

    public interface ExitListener {

        void onExit();

    }

    public interface ToolbarProvider {

        Stopwatch getToolbar();

    }

    public interface ActionListener {

        void onAction();

    }
}
