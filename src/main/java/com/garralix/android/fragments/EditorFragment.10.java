package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.util.Pair;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.GifListActivity;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popup.AttachmentSearchPopup;
import com.garralix.android.views.popup.ItemPickerPopup;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleListener, CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject> {

    public interface ToolbarProvider {
        Stopwatch getToolbar();
    }

    public interface ActionListener {
        void onAction();
    }

    public interface MediaClickListener {
        void onMediaClick(CardView card, CustomImageView imageView, MediaItem item, JSONObject json);
    }

    private interface DismissListener {
        boolean onFinishDismiss();
    }

    /**
     * This drag shadow is twice the view's size, with rounded corners when the view holds a
     * bitmap.
     */
    private static class ImageDragShadow extends View.DragShadowBuilder {

        private int shadowWidth;
        private int shadowHeight;
        private Drawable shadowDrawable;

        public ImageDragShadow(CustomImageView view, int radius) {
            super(view);

            // Configure rounded drawable
            Drawable drawable = view.getDrawable();
            // Only a BitmapDrawable can be rounded. Any other drawable, or none, gets a plain
            // light-gray shadow.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(view.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                d.setCornerRadius(radius);
                shadowDrawable = d;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
            // Configure dimensions (2x default size)
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;

            // A drawable with unset bounds has empty bounds and draws nothing, so the bounds must
            // match the shadow size.
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);
            shadowSize.set(shadowWidth, shadowHeight);
            touchPoint.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    private TextView collectionTitle;
    private Button addStepButton;

    CustomImageView coverImage;
    private int cardWidth;
    private int cardHeight;
    private int cardSpacing;
    private int cardCornerRadius;
    private TextView addDirectionText;
    private ObservableScrollView scrollView;

    // Materials
    private CustomDragLinearLayout dragContainer;
    private List<MaterialRow> materialEditors = new ArrayList<>();

    // Directions
    private CustomDragLinearLayout dragLayout;
    List<ThumbnailPanel> directionEditors = new ArrayList<>();
    private View directionsButtonsContainer;

    private View footerView;
    private View bottomView;
    private IconTextView directionCheckIcon;

    /**
     * Cards are keyed by the media item's "offlineId".
     */
    Map<Long, CardView> cardViews = new HashMap<>();
    /**
     * This maps each media card to its step and is filled in addMediaCard.
     */
    Map<View, ThumbnailPanel> mediaByView = new HashMap<>();

    private View dragPlaceholder;
    boolean isDragging = false;

    private int highlightColor;
    boolean busy, directCapture;

    // Undo
    private Snackbar undoSnackbar;
    private View snackbarAnchor;

    ArrayList<ThumbnailPanel> extraSections;

    private String[] pickerOptions, stabilizationOptions;
    float highlightAmount = -1f;

    LocaleInfo localizer;
    private TextView addButtonLabel;
    private ThumbnailPanel activeRow;

    AnimatorSet animatorSet;
    long lastUpdateTime = 0L;
    List<JSONObject> pendingItems = new ArrayList<>();
    Object pendingLock = new Object();
    Handler handler = new Handler();
    ExecutorService executor = Executors.newFixedThreadPool(3);

    // Helpers

    // Shows "<length> / <max>" in the counter view
    private class CharacterCountWatcher implements TextWatcher {
        TextView counterView;
        int maxLength;

        public CharacterCountWatcher(TextView counterView, int maxLength) {
            this.counterView = counterView;
            this.maxLength = maxLength;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                counterView.setText(editable.length() + " / " + maxLength);
            } else {
                counterView.setText("0 / " + maxLength);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    }

    class MediaItem {
        Long id;
        JSONObject json;
        String url;
        int position;
        boolean isVideo;
        boolean fromLibrary;
        Uri uri;

        MediaItem(JSONObject json) {
            update(json);
        }

        public void update(JSONObject json) {
            this.json = json;
            fromLibrary = json.optBoolean("lib", false);
            // optLong gives 0, not null, when "id" is missing, so a JSON-built item always has an
            // id. Only the Uri constructor leaves id null, and such cards are drawn at 0.7 alpha.
            id = json.optLong("id");
            url = json.optString("url");
            position = json.optInt("p");
            isVideo = json.optBoolean("isVideo", false);
            // uri is reset so a JSON-backed item never keeps a local uri from before.
            uri = null;
        }

        /**
         * json, url and id stay null here, so callers set json themselves as addMediaToStep does.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    class MaterialRow extends EditorRow {
        View rowView;
        Long id;
        boolean isNew;

        MaterialRow(EditText text, View rowView, Long id, boolean isNew, View view) {
            editText = text;
            this.rowView = rowView;
            this.id = id;
            this.isNew = isNew;
        }

        @Override
        public void applyVisibility(boolean visible, boolean animate) {}
    }

    // Reports when the text becomes empty or gets its first character
    abstract class EmptyStateWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                String text = editable.toString();
                if (text.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (text.length() == 1) {
                    onEmptyStateChanged(false);
                }
            }
        }

        public abstract void onEmptyStateChanged(boolean empty);

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    }

    // Property handling

    private static void setStepVisibleFlag(ThumbnailPanel p, View v, boolean should) {
        p.applyVisibility(should, true);
    }

    private static void setStepHiddenFlag(ThumbnailPanel p, View v, boolean should) {
        p.applyVisibility(should, true);
    }

    // Menu actions (materials and directions)

    private void showStepMenu(View v, ThumbnailPanel p, View.OnClickListener onRemoveListener, View coverView) {
        PopupMenu menu = new PopupMenu(getHostActivity(), v, Gravity.TOP | Gravity.END);
        menu.getMenuInflater().inflate(R.menu.menu_direction, menu.getMenu());

        Menu m = menu.getMenu();

        if (AppConstants.isOfflineMode) {
            menu.getMenu().findItem(R.id.action_add_gif).setVisible(false);
        }

        MenuItem moveUp = m.findItem(R.id.action_move_up);
        MenuItem moveDown = m.findItem(R.id.action_move_down);
        // With one step, both move items are hidden. Otherwise the last step cannot move down and
        // the first cannot move up, so the swap below never leaves the list bounds.
        int position = directionEditors.indexOf(p);
        int size = directionEditors.size();
        if (size == 1) {
            moveUp.setVisible(false);
            moveDown.setVisible(false);
        } else if (position == size - 1) {
            moveDown.setVisible(false);
        } else if (position == 0) {
            moveUp.setVisible(false);
        }

        menu.setOnMenuItemClickListener(menuItem -> onStepMenuItemSelected(p, onRemoveListener, position, menuItem));
        menu.show();
    }

    private boolean onStepMenuItemSelected(ThumbnailPanel p, View.OnClickListener listener, int position, MenuItem r) {
        int id = r.getItemId();
        if (id == R.id.action_add_new_step_above) {
            addDirectionEditor(null, "", "", null, true, false, false, null, false, false, 0, directionEditors.indexOf(p));
        } else if (id == R.id.action_force_speed) {
            if (pickerOptions == null) {
                pickerOptions = new String[]{
                        LocalizedStrings.getString(R.string.force_none, localizer),
                        LocalizedStrings.getString(R.string.quarter_speed, localizer),
                        LocalizedStrings.getString(R.string.one_third_speed, localizer),
                        LocalizedStrings.getString(R.string.half_speed, localizer),
                        LocalizedStrings.getString(R.string.normal_speed, localizer),
                        LocalizedStrings.getString(R.string.double_speed, localizer),
                        LocalizedStrings.getString(R.string.triple_speed, localizer),
                        LocalizedStrings.getString(R.string.quadruple_speed, localizer)
                };
            }

            // Each speed bit 2^k maps to list index k, so 2 gives 1 and 128 gives 7. With no speed
            // bit the index is 0 ("none"). If several bits were set, the lowest one would win
            // because of the check order.
            int i = 0;
            if (p.hasFlag(2)) {
                i = 1;
            } else if (p.hasFlag(4)) {
                i = 2;
            } else if (p.hasFlag(8)) {
                i = 3;
            } else if (p.hasFlag(16)) {
                i = 4;
            } else if (p.hasFlag(32)) {
                i = 5;
            } else if (p.hasFlag(64)) {
                i = 6;
            } else if (p.hasFlag(128)) {
                i = 7;
            }
            DialogUtils.showListDialogWithSelection(getHostActivity(), LocalizedStrings.getString(R.string.force_speed, localizer), i, (dialogInterface, i1) -> applySpeedChoice(p, dialogInterface, i1), pickerOptions);
        } else if (id == R.id.action_force_stabilization) {
            if (stabilizationOptions == null) {
                stabilizationOptions = new String[]{
                        LocalizedStrings.getString(R.string.force_none, localizer),
                        LocalizedStrings.getString(R.string.on, localizer),
                        LocalizedStrings.getString(R.string.off, localizer)
                };
            }
            // Bit 256 shows as "on" (1) and 512 as "off" (2). When both are set, 256 takes
            // precedence. applyStabilizationChoice keeps them mutually exclusive.
            int i = p.hasFlag(256) ? 1 : 0;
            if (i == 0 && p.hasFlag(512)) {
                i = 2;
            }
            DialogUtils.showListDialogWithSelection(getHostActivity(), LocalizedStrings.getString(R.string.force_stabilization, localizer), i, (dialogInterface, i1) -> applyStabilizationChoice(p, dialogInterface, i1), stabilizationOptions);
        } else if (id == R.id.action_delete) {
            DialogUtils.showConfirmDialogRes(getHostActivity(), R.string.are_you_sure_you_want_to_delete, (dialogInterface, i) -> notifyDeleteConfirmed(listener, p, dialogInterface, i));
        } else if (id == R.id.action_move_up || id == R.id.action_move_down) {
            // The list and dragLayout are both moved by the same index, so a child's index in
            // dragLayout must equal its index in directionEditors. The view is removed before
            // being re-added so that nextPosition counts positions without it. position is the
            // value captured when the menu opened.
            int nextPosition = id == R.id.action_move_up ? position - 1 : position + 1;
            Collections.swap(directionEditors, position, nextPosition);
            dragLayout.removeView(p.feedbackView);
            dragLayout.addView(p.feedbackView, nextPosition);
            renumberSteps();
            scheduleSave();
        } else if (id == R.id.action_add_gif) {
            if (p.isFull()) {
                ToastUtils.showToastRes(getHostActivity(), R.string.maximum_videos);
            } else {
                // activeRow holds the target step while the GIF list is open. A full step gets a
                // toast instead.
                activeRow = p;
                GifListActivity.start(this);
            }
        } else if (id == R.id.action_add_attachment) {
            getPanel().setListener(new AttachmentSearchPopup.AttachmentSearchListener() {
                @Override
                public void onHidden() {
                    hideKeyboard();
                    scheduleHide();
                    scheduleRefresh();
                }

                @Override
                public void onItemSelected(JSONObject editorNote, JSONObject displayObj, View v) {
                    // The entry is added only after the hide animation ends, so the panel is gone
                    // before the step changes.
                    getPanel().hideAnimated(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            p.addEntry(editorNote, v, true);
                        }
                    });
                }

                @Override
                public void onSearchSubmit() {
                    hideKeyboard();
                }

                @Override
                public void onHideStart() {
                    if (getHostFragment() != null && getHostFragment() instanceof CraftItemTabFragment) {
                        ((CraftItemTabFragment) getHostFragment()).showCollectionsMask();
                    }
                }
            });
            // The keyboard and toolbar are hidden and the collections mask is lifted before the
            // panel is shown.
            hideKeyboard();
            hideToolbar();
            if (getHostFragment() != null && getHostFragment() instanceof CraftItemTabFragment) {
                ((CraftItemTabFragment) getHostFragment()).hideCollectionsMask();
            }
            getPanel().show();
            scheduleRelease();
        }
        return false;
    }

    private void applySpeedChoice(ThumbnailPanel p, DialogInterface dialogInterface, int i) {
        // ~0xfe clears bits 1 to 7 (values 2 to 128), which are all the speed bits, and keeps bit
        // 0 and the stabilization bits 256 and 512. For example, flags 0x308 become 0x300, and
        // choice 3 then gives 0x308 again. At most one speed bit is set afterwards, and choice 0
        // leaves none.
        p.flags &= ~0xfe;
        if (i == 1) {
            p.setFlag(2);
        } else if (i == 2) {
            p.setFlag(4);
        } else if (i == 3) {
            p.setFlag(8);
        } else if (i == 4) {
            p.setFlag(16);
        } else if (i == 5) {
            p.setFlag(32);
        } else if (i == 6) {
            p.setFlag(64);
        } else if (i == 7) {
            p.setFlag(128);
        }
        dialogInterface.dismiss();
        cancelTimer();
    }

    private void applyStabilizationChoice(ThumbnailPanel p, DialogInterface dialogInterface, int i) {
        if (i == 0) {
            p.clearFlag(256);
            p.clearFlag(512);
        } else if (i == 1) {
            p.clearFlag(512);
            p.setFlag(256);
        } else if (i == 2) {
            p.clearFlag(256);
            p.setFlag(512);
        }
        dialogInterface.dismiss();
        scheduleSave();
    }

    /**
     * The delete itself is left to the listener, which receives the step's anchorView. A null
     * listener deletes nothing.
     */
    private static void notifyDeleteConfirmed(View.OnClickListener listener, ThumbnailPanel p, DialogInterface dialogInterface, int i) {
        if (listener != null) {
            listener.onClick(p.anchorView);
        }
    }

    private static void collapseStep(ThumbnailPanel panel) {
        panel.collapse();
    }

    private void focusStepInput(boolean isFooter, boolean isFirstChild, EditText input, boolean atTop, FrameLayout stepContainer, View footerButtons, ThumbnailPanel p, int confirmPressed) {
        boolean hasFocus4 = !isFooter;
        boolean isResumed = canShowDialog();
        if (isFooter) {
            beginCapture(p, stepContainer, isFirstChild);
        }
        if (isResumed) {
            if (confirmPressed == -1) {
                scrollToView(directionsButtonsContainer, isFirstChild, isResumed);
            }
            if (!isFooter && !atTop) {
                // post() defers focus to a later pass of the message loop, after the current
                // layout work.
                input.post(() -> focusStepText(input, confirmPressed, p, isFirstChild, isResumed));
            }
        } else {
            if (isFooter) {
                // When canShowDialog() is false, the footer scroll runs 400 ms later instead of
                // right away.
                scrollView.postDelayed(() -> scrollToKeyboard(isFirstChild, isResumed), 400);
            } else if (atTop) {
                scrollToView(directionsButtonsContainer, isFirstChild, isResumed);
            } else {
                ((BaseActivity) getHostActivity()).waitForKeyboard(input, hasFocus4, paramBoolean -> focusStepTextDeferred(input, confirmPressed, p, isFirstChild, isResumed, paramBoolean));
            }
        }

        // The photo or video tooltip shows for 3 s only when a non-footer step is the only one.
        if (!isFooter && directionEditors.size() == 1) {
            showTooltip(stepContainer, R.string.take_photo_or_video, 3000);
        }
    }

    private void focusStepText(EditText editText, int which, ThumbnailPanel p, boolean isFirstChild, boolean liveVisible) {
        editText.requestFocus();
        if (which != -1) {
            scrollToView(p.feedbackView, isFirstChild, liveVisible);
        }
    }

    private void scrollToKeyboard(boolean isFirstChild, boolean liveVisible) {
        scrollToView(directionsButtonsContainer, isFirstChild, liveVisible);
    }

    private void focusStepTextDeferred(EditText input, int which, ThumbnailPanel p, boolean isFirstChild, boolean liveVisible, boolean hasFocus) {
        input.post(() -> focusStepTextNow(input, which, p, isFirstChild, liveVisible));

        if (which == -1) {
            scrollToView(directionsButtonsContainer, isFirstChild, liveVisible);
        }
    }

    private void focusStepTextNow(EditText editText, int which, ThumbnailPanel p, boolean isFirstChild, boolean liveVisible) {
        editText.requestFocus();
        if (which != -1) {
            scrollToView(p.feedbackView, isFirstChild, liveVisible);
        }
    }

    private void removeStep(ThumbnailPanel p, View containerView) {
        // The anonymous Runnable runs at once on the calling thread, so its body finishes before
        // scheduleSave below.
        new Runnable() {
            @Override
            public void run() {
                // The index is read before removal so that undo can reinsert the step at the same
                // spot.
                int idx = directionEditors.indexOf(p);
                directionEditors.remove(p);
                dragLayout.removeView(containerView);
                renumberSteps();

                if (directionEditors.size() == 0) {
                    applyFallbackIcon(directionCheckIcon);
                }

                final Pair<Integer, Object> undo = new Pair<>(idx, p);
                if (undoSnackbar != null) {
                    undoSnackbar.dismiss();
                }
                undoSnackbar = Snackbar.make(snackbarAnchor, R.string.undo, Snackbar.LENGTH_LONG);
                undoSnackbar.setActionTextColor(ResourceUtils.getColor(R.color.core_craft));
                undoSnackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            snackbarAnchor.setVisibility(View.GONE);
                            // The removed step's media go to queueUploadJob only when the bar
                            // times out or is swiped away. An undo tap (DISMISS_EVENT_ACTION) or a
                            // dismiss() call gives another event and skips this. That includes the
                            // dismiss of the previous bar when a second step is removed.
                            if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT || event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
                                clearMediaCards(p);
                            }
                            popSnackbar(snackbar);
                        }
                    }
                );
                undoSnackbar.setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbarAnchor.setVisibility(View.GONE);
                        restoreRemovedStep(undo);
                    }
                });
                pushSnackbar(undoSnackbar);
                releaseLockIfIdle();
            }
        }.run();

        scheduleSave();
    }

    private void scrollToView(View view, boolean isFirstChild, boolean liveVisible) {
        int offset = getViewOffset(view);
        scrollView.scrollTo(0, offset);
    }

    /**
     * Event coordinates are relative to the view receiving the drag. Adding rect's left and top
     * moves them into rect's space. For example, left 40 and x 12.6 give 53.
     */
    public static Point getDropPoint(View view, DragEvent event, Rect rect) {
        return new Point(rect.left + Math.round(event.getX()), rect.top + Math.round(event.getY()));
    }

    private void removeDropPlaceholder() {
        removeDropPlaceholder(false);
    }

    /**
     * Passing true removes the parent's layout transition for good, so this removal and later
     * changes in that parent are not animated.
     */
    private void removeDropPlaceholder(boolean disableTransition) {
        if (dragPlaceholder.getParent() != null) {
            LinearLayout parent = (LinearLayout) dragPlaceholder.getParent();
            if (disableTransition) {
                parent.setLayoutTransition(null);
            }
            parent.removeView(dragPlaceholder);
        }
    }

    // Puts a removed step or material back at its old position
    private void restoreRemovedStep(Pair<Integer, Object> removed) {
        if (removed != null) {
            Object item = removed.second;
            if (item instanceof ThumbnailPanel) {
                ThumbnailPanel p = (ThumbnailPanel) item;
                View stepView = p.feedbackView;
                stepView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                stepView.requestLayout();
                dragLayout.addView(stepView, removed.first.intValue());
                stepView.setScaleY(0f);
                stepView.animate().setInterpolator(new DecelerateInterpolator()).scaleY(1f).setDuration(300).start();
                directionEditors.add(removed.first.intValue(), p);
                renumberSteps();
            } else if (item instanceof MaterialRow) {
                MaterialRow row = (MaterialRow) item;
                View rowView = row.rowView;
                rowView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rowView.requestLayout();
                rowView.setScaleY(0f);
                rowView.animate().setInterpolator(new DecelerateInterpolator()).scaleY(1f).setDuration(300).start();
                dragContainer.addView(rowView, removed.first.intValue());
                materialEditors.add(removed.first.intValue(), row);
            }
            scheduleSave();
        }
        // This runs even when nothing is restored.
        releaseLockIfIdle();
    }

    // Numbers the steps from 1; a section restarts the numbering
    private void renumberSteps() {
        Iterator<ThumbnailPanel> iterator = directionEditors.iterator();
        int number = 1;
        while (iterator.hasNext()) {
            ThumbnailPanel p = iterator.next();
            if (p.isSection) {
                number = 1;
                continue;
            }
            if (p.numberView != null) {
                p.numberView.setText(Integer.toString(number));
                number++;
            }
        }
    }

    // Data & upload management

    private void addMediaToStep(final ThumbnailPanel p, final Uri localUri, File copyPath, boolean isWeb, final boolean isVideo) {
        addMediaToStep(p, localUri, copyPath, null, -1, -1, null, isWeb, isVideo, null);
    }

    private void addMediaToStep(final ThumbnailPanel p, final Uri localUri, File copyPath, Drawable loadingDrawable, boolean isWeb, final boolean isVideo, MediaClickListener listener) {
        addMediaToStep(p, localUri, copyPath, null, -1, -1, loadingDrawable, isWeb, isVideo, listener);
    }

    private void addMediaToStep(final ThumbnailPanel p, final Uri localUri, File copyPath, Bitmap loadBitmap, final boolean isVideo) {
        addMediaToStep(p, localUri, copyPath, loadBitmap, -1, -1, false, isVideo);
    }

    private void addMediaToStep(final ThumbnailPanel p, final Uri localUri, File copyPath, Bitmap loadBitmap, final int rotate, final int index, final boolean dragging, final boolean isVideo) {
        addMediaToStep(p, localUri, copyPath, loadBitmap, rotate, index, null, false, 2, dragging, isVideo, null);
    }

    private void addMediaToStep(final ThumbnailPanel p, final Uri localUri, File copyPath, Bitmap loadBitmap, final int rotate, final int index, final Drawable loadingDrawable, final boolean skipLoad, final boolean isVideo, final MediaClickListener listener) {
        addMediaToStep(p, localUri, copyPath, loadBitmap, rotate, index, loadingDrawable, skipLoad, 2, false, isVideo, listener);
    }

    /**
     * Add a media preview to the current step and save the new media item.
     *
     * @param p               The step panel we are modifying.
     * @param localUri        The URI of the local media we are displaying.
     * @param loadingDrawable A loading drawable for the preview. May be null.
     * @param skipLoad        If true, do not load media in the image view for this card.
     */
    private void addMediaToStep(final ThumbnailPanel p, Uri localUri, File copyPath, Bitmap loadBitmap, int rotate, int index, Drawable loadingDrawable, boolean skipLoad, int attachType, boolean dragging, final boolean autoplay, final MediaClickListener listener) {
        final MediaItem item = new MediaItem(localUri);
        final JSONObject mediaObj = buildMediaItemFull(localUri, autoplay, rotate, index, attachType);
        item.json = mediaObj;
        item.isVideo = autoplay;
        if (isAttached()) {
            final CardView mediaCard = addMediaCard(p.thumbnailStrip, item, p, loadingDrawable, skipLoad);
            if (mediaCard != null) {
                p.itemViews.put(mediaCard, item);
                p.cardViews.add(mediaCard);

                final CustomImageView previewView = (CustomImageView) mediaCard.getChildAt(0);
                // optLong returns 0 when "offlineId" is missing, so all such cards share key 0 and
                // the last one replaces the others.
                cardViews.put(mediaObj.optLong("offlineId"), mediaCard);
                if (listener != null) {
                    listener.onMediaClick(mediaCard, previewView, item, mediaObj);
                }
            }
        }
        if (autoplay) {
            onSaved(item.json, copyPath, dragging);
        } else if (!skipLoad) {
            onSaved(mediaObj, copyPath, dragging);
        }
    }

    private void clearMediaCards(ThumbnailPanel p) {
        for (Map.Entry<CardView, MediaItem> entry : p.itemViews.entrySet()) {
            queueUploadJob(entry.getValue().json);
        }
    }

    private CardView addMediaCard(final LinearLayout thumbnailStrip, final MediaItem item, final ThumbnailPanel p) {
        return addMediaCard(thumbnailStrip, item, p, null, false);
    }

    private CardView addMediaCard(final LinearLayout thumbnailStrip, final MediaItem item, final ThumbnailPanel p, Drawable loadingDrawable, boolean skipLoad) {
        final boolean showPlaceholder = isAttached();
        if (!showPlaceholder) {
            return null;
        }
        final CustomImageView imageView = new CustomImageView(getHostActivity());
        imageView.setVideoAutoPlayable(false);
        imageView.setBackgroundResource(R.color.core_light);
        final CardView card = new CardView(getHostContext());
        card.setRadius(cardCornerRadius);
        card.setCardElevation(0);
        card.addView(imageView);

        if (item.id == null) {
            // Only Uri-built items reach this branch.
            card.setAlpha(0.7f); // Items without an id yet look slightly transparent
        } else {
            card.setAlpha(1f);
        }

        mediaByView.put(card, p);

        // Time-based tag for the image view
        imageView.setTag("" + System.currentTimeMillis());

        // Time-based tag for the card, which is passed as the drag data
        card.setTag("" + System.currentTimeMillis());

        // Drag/drop support
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Hide keyboard
                InputMethodUtils.hideKeyboard(getHostActivity());

                // Clip data item holding the card's tag
                String tag = (String) card.getTag();
                ClipData.Item item = new ClipData.Item(tag);

                // Create clipboard data
                ClipData data = new ClipData(tag, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN }, item);

                ImageDragShadow dragShadow = new ImageDragShadow(imageView, cardCornerRadius);

                showOverlays();

                // Start the drag
                card.startDrag(data, dragShadow, /*extra args*/card, 0);

                isDragging = true;
                card.setVisibility(View.INVISIBLE);

                // Add the placeholder in the card's position
                if (dragPlaceholder.getParent() != null) {
                    ((LinearLayout) dragPlaceholder.getParent()).setLayoutTransition(null);
                }
                // Layout transitions on both strips are cleared so the placeholder swap is not
                // animated. They stay null afterwards.
                thumbnailStrip.setLayoutTransition(null);

                removeDropPlaceholder();

                // The placeholder is removed first. If it sat earlier in this same strip, removing
                // it shifts the card's index, so the index must be read afterwards. The
                // placeholder then takes the card's slot, and the card goes from INVISIBLE to
                // GONE.
                int pos = thumbnailStrip.indexOfChild(card);
                thumbnailStrip.addView(dragPlaceholder, pos);

                card.setVisibility(View.GONE);

                // Highlight the step
                p.feedbackView.setBackgroundColor(highlightColor);

                return false;
            }
        });

        // Set size
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, cardHeight);
        boolean tablet = isTablet();
        if (tablet) {
            params.setMargins(cardSpacing, 0, 0, 0);
        } else {
            // This branch only runs when tablet is false, so every ternary yields 0. Phones get
            // only a right margin of cardSpacing, while tablets get only a left margin.
            params.setMargins(tablet ? 1 : 0, tablet ? 1 : 0, cardSpacing, tablet ? 1 : 0);
        }
        card.setLayoutParams(params);

        // The index is one less than the child count so the strip's current last child stays last.
        // showPlaceholder is always true at this point. On an empty strip the index is -1, which
        // addView treats as append.
        thumbnailStrip.addView(card, thumbnailStrip.getChildCount() - (showPlaceholder ? 1 : 0));
        if (!skipLoad) {
            bindMediaPreview(imageView, item, loadingDrawable);
            // Without a loading drawable, any pending load callback on the view is cleared.
            if (loadingDrawable == null) {
                imageView.clearLoadCallback();
            }
        }
        setupMediaClick(card, imageView, thumbnailStrip, item, p);

        // Collapse after 2 photos and a short delay
        if (p.cardViews.size() >= 2 && p.isCollapsed) {
            handler.postDelayed(() -> collapseStep(p), 300);
        }

        return card;
    }

    /**
     * Sources are tried in order: json first, then url, then the local uri. An item built from a
     * Uri and later given json is loaded from the json.
     */
    private void bindMediaPreview(CustomImageView previewView, MediaItem item, Drawable loadingDrawable) {
        if (item.json != null) {
            boolean hasVideo = item.json.optBoolean("isVideo");
            previewView.setDrawableIfLoaded(loadingDrawable)
                    .loadJsonSizedOptions(item.json, cardWidth, cardHeight, false);
            if (hasVideo) {
                previewView.getPlayIcon().setVisibility(View.VISIBLE);
            }
        } else if (item.url != null) {
            final boolean hasVideo = CustomImageView.isVideoUrl(item.url);
            if (hasVideo) {
                previewView.showDrawable(loadingDrawable)
                    .loadImageSizedOptions(item.url, cardWidth, cardHeight, hasVideo)
                    .getPlayIcon().setVisibility(View.VISIBLE);
            } else {
                previewView.setDrawableIfLoaded(loadingDrawable)
                    .loadImageSizedOptions(item.url, cardWidth, cardHeight, true);
            }
        } else {
            previewView.loadUri(item.uri).setDrawableIfLoaded(loadingDrawable).setLocalSize(cardWidth, cardHeight);
        }
    }
}
