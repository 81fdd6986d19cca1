package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.EditorSession;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.ThreadUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popup.AttachmentSearchPopup;
import com.garralix.android.views.popup.ItemPickerPopup;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements
    SensorEventListener,
        LifecycleListener,
        CustomCameraView.OrientationProvider,
        ItemPickerPopup.ItemCallback<JSONObject> {
    private static int ANIMATION_DURATION_MS = 2000;
    ViewUtils.Size insetSizeMetrics;
    Long offlineIdCounter;
    AnimatorSet animatorSet;
    boolean isUploading;
    AttachmentSearchPopup bottomSheet;
    boolean hasExistingContent;
    View cameraFrame;
    /**
     * Runnable run once when the fragment's hidden state changes
     */
    Runnable pendingAction;
    int bottomSpacing;
    boolean busy;
    ItemPickerPopup<JSONObject> pickerDialog;
    ItemPickerPopup.DataSource pickerDataSource;
    List<JSONObject> mediaItems;
    String audioTrackId;
    float dragThreshold;
    int listHeight;
    int headerHeight;
    private int buttonImageSize;
    private boolean isPreviewShown;
    private TextView counterView;
    private int secondaryColor;
    View textPanel;
    private View switchLabel;
    private View headerView;
    private TextView countLabel;
    private boolean isCropping;
    private RelativeLayout bottomBar;
    private Toolbar toolbar;
    Long itemRootId;
    Long itemId;
    JSONObject coverJson;
    private TextView cameraHint;
    private int scrollOffset;
    private ThumbnailPanel activeRow;
    private FrameLayout contentFrame;
    private TextView doneLabel;
    private View captionRow;
    private CustomCameraView cameraView;
    private int accentColor;
    private EditText titleField;
    private ObservableScrollView scrollView;
    private ModalContainerView modalContainer;
    private int highlightColor2;
    private int defaultColor;
    private String checkIcon;

    // Popup / tooltip
    private PopupWindow popupWindow;
    private TextView popupLabel;
    private boolean isLocked;
    private List<View> animatingViews;
    private View switchContainer;
    private ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private boolean autoSave = true;
    private boolean coverEnabled = true;
    private boolean isHidden = false;
    private View anchorView = null;
    boolean fromCraftItem = false;
    boolean isBusy2 = false;
    private int pageIndex = 0;
    private List<MaterialRow> materialRows = new ArrayList<>();
    List<ThumbnailPanel> directionEditors = new ArrayList<>();
    private boolean cancelledByUser = false;
    private boolean awaitingDismiss = false;
    private Set<View> dirtyViews = new LinkedHashSet<>();
    private int completionPercent = 0;
    public boolean isPublic = false;
    public boolean directionsOpen = false;
    private boolean coverFromCamera = false;
    /**
     * Bound to the main looper, so dismissPopupTask always runs on the UI thread whatever thread
     * posted it.
     */
    private Handler delayHandler2 = new Handler(Looper.getMainLooper());
    private Runnable dismissPopupTask = new Runnable() {
        @Override
        public void run() {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    };
    boolean busy2 = false;
    Handler uiHandler = new Handler();
    int frameIndex = 0;
    String moveDownLabel = LocalizedStrings.getString(R.string.move_down);
    String titleHint = LocalizedStrings.getString(R.string.title);
    int pendingCaptures = 0;
    int pendingCount = 0;
    boolean hasChanges = false;
    float dragStartY = -1.0F;
    ExecutorService uploadExecutor = Executors.newFixedThreadPool(3);
    LocaleInfo contentLanguage;

    // Inner classes
    private class CharCountWatcher implements TextWatcher {
        TextView counterView;
        int maxLength;

        public CharCountWatcher(TextView counterView, int maxLength) {
            this.counterView = counterView;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                // Shows the current length against the maximum, for example "12 / 80". The limit
                // itself is not enforced here.
                counterView.setText(editable.length() + " / " + maxLength);
            } else {
                counterView.setText("0 / " + maxLength);
            }
        }
    }

    class MediaItem {
        Long id;
        String url;
        int progress;
        boolean isLibrary;
        boolean isVideo;
        JSONObject json;
        Uri uri;

        MediaItem(JSONObject item) {
            bind(item);
        }
        public void bind(JSONObject item) {
            this.json = item;
            this.isLibrary = item.optBoolean("lib", false);
            // Missing keys fall back to 0, 0L or an empty string through the opt getters.
            this.id = item.optLong("id");
            this.url = item.optString("url");
            this.progress = item.optInt("p");
            this.isVideo = item.optBoolean("isVideo", false);
            // Cleared so that a rebound item is no longer treated as Uri-backed.
            uri = null;
        }
        MediaItem(Uri item) {
            // A Uri-backed item keeps json null and all other fields at their defaults.
            uri = item;
        }
    }

    private class BoundView {
        View view;
        JSONObject json;
    }

    class RowBase {
        View primaryView;
        View actionView;
        View tertiaryView;
        EditText inputField;
        View bodyView;
        View secondaryView;

        private RowBase() {}

        public void setPrimaryVisible(boolean visible, boolean animate) {
            applyVisibility(primaryView, visible, animate);
        }

        public void setVisible2(boolean isCrafted) {
            setPrimaryVisible2(isCrafted, true);
        }

        public void setPrimaryVisible2(boolean isCrafted, boolean visible) {
            // isCrafted is passed as bodyView's visibility and visible as the animate flag.
            applyVisibility(bodyView, isCrafted, visible);
        }

        public void applyVisibility(View view, boolean visible, boolean animate) {
            if (view == null) {
                return;
            }

            if (visible) {
                // A running fade is cancelled and alpha restored, so a half-finished hide cannot
                // leave the view invisible.
                view.animate().cancel();
                view.setAlpha(1f);
                view.setVisibility(View.VISIBLE);
            } else {
                // GONE also releases the view's layout space.
                view.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Reports when the text becomes empty or receives its first character.
     */
    abstract class EmptinessWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                String text = editable.toString();
                // Only lengths 0 and 1 report. Pasting two or more characters into an empty field
                // reports nothing, and deleting back down to one character reports non-empty
                // again.
                if (text.length() == 0) {
                    onEmptyChanged(true);
                } else if (text.length() == 1) {
                    onEmptyChanged(false);
                }
            }
        }

        public abstract void onEmptyChanged(boolean empty);

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
    }

    public interface MediaCardListener {
        void onMediaCard(CardView cardView, CustomImageView imageView, MediaItem item, JSONObject json);
    }

    private interface DismissListener {
        boolean onFinishDismiss();
    }

    public interface SessionProvider {
        EditorSession getSession();
    }

    public interface ActionListener {
        void onAction();
    }

    private void flashBackground(final View v) {
        final View parent = (View) v.getParent();

        if (parent != null) {
            // The parent's background is animated from -1, opaque white as an ARGB int, to
            // highlightColor2, using setBackgroundColor through the "backgroundColor" property.
            // Nothing happens for a view without a parent.
            final ObjectAnimator colorAnim = ObjectAnimator.ofObject(
                parent, "backgroundColor",
                new ArgbEvaluator(),
                Integer.valueOf(-1),
                Integer.valueOf(highlightColor2));

            colorAnim.setDuration(ANIMATION_DURATION_MS);
            colorAnim.start();
        }
    }

    final void flashHighlights() {
        for (View view : dirtyViews) {
            flashBackground(view);
        }

        // new Handler() binds to the calling thread's looper, so this must be called on a looper
        // thread. Backgrounds are restored after 600 ms, even though the colour animation is set
        // to 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearHighlights();
            }
        }, 600);
    }

    final void clearHighlights() {
        for (View view : dirtyViews) {
            restoreBackground(view);
        }
        // Emptied after restoring, so the next flash covers only newly dirtied views.
        dirtyViews.clear();
    }

    /**
     * True when any direction holds at least one card.
     */
    private boolean hasEmptyDirection() {
        for (ThumbnailPanel i : directionEditors) {
            if (i.cardViews.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any row has text (or, for directions, cards or entries).
     */
    private boolean rowsEmpty(List<? extends RowBase> editors) {
        // An empty list counts as having no content.
        if (editors.size() <= 0) {
            return false;
        }
        // The first element's type decides the check for every row, so lists are expected to hold
        // one row type only.
        boolean hasThumbnailPanels = editors.get(0) instanceof ThumbnailPanel;

        for (RowBase e : editors) {
            try {
                String value = e.inputField.getText().toString().trim();
                boolean isEmpty;

                if (hasThumbnailPanels) {
                    ThumbnailPanel panel = (ThumbnailPanel) e;
                    isEmpty = TextUtils.isEmpty(value) && panel.cardViews.size() == 0 && panel.entries.size() == 0;
                } else {
                    isEmpty = TextUtils.isEmpty(value);
                }

                if (!isEmpty) {
                    return true;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        return false;
    }

    private boolean hasDirections() {
        return directionEditors.size() > 0;
    }

    private boolean hasMaterials() {
        return materialRows.size() > 0;
    }

    /**
     * The score is reset first so repeated calls do not accumulate. Each of title, cover,
     * materials and directions adds 20, so the maximum is 80; a title plus a cover gives 40.
     */
    final void updateCompletion() {
        completionPercent = 0;

        if (!TextUtils.isEmpty(titleField.getText())) {
            completionPercent += 20;
        }
        if (coverJson != null) {
            completionPercent += 20;
        }
        if (hasMaterials()) {
            completionPercent += 20;
        }
        if (hasDirections()) {
            completionPercent += 20;
        }
    }

    public boolean isLoading() {
        return cancelledByUser;
    }

    // Helper methods
    private void animateIconColor(IconTextView views, int targetColor) {
        ViewAnimations.fadeInDuration(views, 1000, targetColor);
    }

    private void applyIconText(IconTextView views) {
        views.setText(checkIcon);
        animateIconColor(views, accentColor);
    }

    private void applyFallbackIcon(IconTextView views) {
        views.setText(checkIcon);
        animateIconColor(views, defaultColor);
    }

    private boolean canShowDialog() {
        try {
            // The ternary binds loosest, so the whole && chain is its condition. A
            // non-BaseActivity host, or any exception, yields false.
            return o() != null && !o().isFinishing() && o() instanceof BaseActivity ? ((BaseActivity) o()).isInForeground() : false;
        } catch (Exception ignored) {}
        return false;
    }

    public boolean isSaveComplete() {
        return coverFromCamera;
    }

    public void hideToolbar() {
        if (!fromCraftItem) {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void scheduleHide() {
        if (!isAttached()) return;
        runIfActive(this::hideToolbarNow);
    }

    /**
     * Shows the toolbar again unless the editor was opened from a craft item.
     */
    private void hideToolbarNow() {
        if (fromCraftItem) return;
        if (!isAttached()) return;
        toolbar.setVisibility(View.VISIBLE);
    }

    // Tracking and back press handling
    @Override
    public Object[] getTrackingArgs() {
        // Alternating key and value pairs. A missing language is sent as null.
        return new Object[]{
            "Item ID", itemId,
            "Item Root ID", itemRootId,
            "Language", contentLanguage != null ? contentLanguage.toString() : null
        };
    }

    @Override
    public boolean handleModalBackPress() {
        // Each open state consumes the back press in this order, and only the first match is
        // handled. The method returns false only when nothing applies, so the host can fall back
        // to its normal back behaviour.
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
            releasePlayer();
        } else if (busy) {
            stopVideoTrim(true, false);
        } else if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        } else if (isLocked) {
            hidePublishMessage();
        } else if (awaitingDismiss) {
            hideWithAnimation(null);
        } else if (isLoading()) {
            dismissPanel();
        } else if (isCameraActive()) {
            // Handle camera states
            if (cameraView != null && cameraView.onBackPressed()) {
                return true;
            }
            if (modalContainer != null && cameraView != null &&
                      modalContainer.isShowing() && cameraView.isPreviewing()) {
                // The last media path is cleared before the preview closes, so the dropped capture
                // is not reused.
                modalContainer.lastMediaPath = null;
                cameraView.closePreview();
            } else {
                closeModalWith(new ActionListener() {
                    @Override
                    public void onAction() {
                        restoreMediaList(modalContainer.getMedias());
                    }
                }, false);
            }
            // Runs after the preview or modal was closed above, and hands the modal's current
            // media to publishMedia.
            if (isBusy2) {
                publishMedia(modalContainer.getMedias());
                return true;
            }
        } else if (isPreviewOpen()) {
            dismissPreview();
        } else if (isEditLocked()) {
            hideTitleEditor();
        } else if (directionsOpen) {
            directionsOpen = false;
            setSectionVisibleAnimated(false, "directions", false, false);
        } else if (isPublic) {
            isPublic = false;
            setSectionVisibleAnimated(false, "materials", false, false);
        } else {
            return false;
        }

        return true;
    }

    private void publishMedia(ArrayList<ModalContainerView.MediaItem> list) {
        if (toolbar != null)
            toolbar.setVisibility(View.GONE);
        if (bottomBar != null)
            bottomBar.setVisibility(View.GONE);

        // A null list falls back to the modal container's own media list.
        final ArrayList<ModalContainerView.MediaItem> finalList =
                list != null ? list : modalContainer.medias;

        // With captures still running or media to keep, finishing waits on a background thread.
        // Otherwise the activity finishes at once, and overridePendingTransition(0, 0) turns off
        // the exit animation.
        if (pendingCaptures != 0 || (finalList != null && finalList.size() != 0)) {
            if (isAttached()) {
                dismissDialog();
            }
            new Thread(() -> finishWithMedia(finalList)).start();
        } else {
            o().overridePendingTransition(0, 0);
            finishActivity();
        }
    }
    private void finishWithMedia(ArrayList list) {
        // Runs on the worker thread started by publishMedia, so sleeping in 200 ms steps here
        // never blocks the UI. It waits until every in-flight capture has finished before the
        // media list is merged.
        while (pendingCaptures > 0) {
            ThreadUtils.sleepOffMainThread(200);
        }
        ArrayList<Object> mergedList = new ArrayList<>();
        if (list != null && list.size() > 0)
            mergedList.addAll(list);
        mergedList.addAll(modalContainer.getMedias());
        restoreMediaList(list);

        // This second wait begins only after restoreMediaList, so pendingCount must reach zero
        // before the activity finishes.
        while (pendingCount > 0) {
            ThreadUtils.sleepOffMainThread(200);
        }

        runIfActive(() -> finishTransition());
    }

    private void finishTransition() {
        o().overridePendingTransition(0, 0);
        finishActivity();
    }

    // Menu/tooltip methods
    private void showTooltip(View anchor, int resId, long duration) {
        if (isBusy2) return;

        popupLabel.setText(resId);
        // A measure spec of 0 is UNSPECIFIED, so the content reports its natural size before the
        // popup is shown.
        popupWindow.getContentView().measure(0, 0);
        int contentWidth = popupWindow.getContentView().getMeasuredWidth();
        int popupHeight = popupWindow.getContentView().getMeasuredHeight();

        // On tablets the popup sits left of the anchor by twice its width plus the margin, for
        // example -(100 * 2 + 8) = -208. On phones it sits right of the anchor by the anchor width
        // plus the margin.
        int offsetX = isTablet()
                ? -(contentWidth * 2 + p().getDimensionPixelSize(R.dimen.tooltip_margin_right))
                : anchor.getWidth() + p().getDimensionPixelSize(R.dimen.tooltip_margin_right);
        // showAsDropDown places the popup below the anchor, and this offset centres it vertically
        // on the anchor instead. For an 80 px anchor and a 40 px popup it is -(80 - (40 - 20)) =
        // -60, so the popup spans 20 to 60 px down the anchor.
        int offsetY = -(anchor.getHeight() - (anchor.getHeight() / 2 - popupHeight / 2));
        showTooltipAt(anchor, duration, offsetX, offsetY);
    }

    private void dismissTooltip() {
        if (delayHandler2 != null) {
            delayHandler2.removeCallbacks(dismissPopupTask);
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void showTooltipAt(View anchorView, long durationMs, int offsetX, int offsetY) {
        if (isBusy2) return;
        if (isAttached()) {
            // Dismissing first also removes the pending dismiss task, so an earlier timer cannot
            // close this popup early.
            dismissTooltip();
            popupWindow.showAsDropDown(anchorView, offsetX, offsetY);
            delayHandler2.postDelayed(dismissPopupTask, durationMs);
        }
    }

    @Override
    public void onReceive2(Intent intent, boolean cameraActive) {
        setCameraVisible(cameraActive);
    }

    private void setCameraVisible(boolean visible) {
        if (!isAttached()) return;

        try {
            // autoSave holds the last camera visibility, and the hint views animate only when that
            // value changes. Because it starts as true, a first call with true changes nothing on
            // screen.
            if (visible != autoSave) {
                if (visible) {
                    showHint();
                } else {
                    hideHint();
                }
            }

            this.autoSave = visible;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void hideHint() {
        View hintView = switchContainer;
        if (hintView != null) {
            ViewAnimations.fadeIn(hintView);
        }
    }

    private void showHint() {
        View hintView = switchContainer;
        if (hintView != null) {
            ViewAnimations.hide(hintView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allGranted = PermissionUtils.allGranted(grantResults);
        if (allGranted) {
            // True only when every requested permission is a storage permission
            boolean onlyStoragePermissions = true;

            for (String permission : permissions) {
                boolean isRead = android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission);
                boolean isWrite = android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
                if (!isRead && !isWrite) {
                    onlyStoragePermissions = false;
                }
            }

            if (onlyStoragePermissions) {
                if (isHidden) {
                    // The flag is cleared before capture starts, so a later storage grant does not
                    // start the camera again.
                    isHidden = false;
                    startCameraCapture();
                } else if (cameraView != null) {
                    updateFeed(cameraView.isGalleryVisible());
                } else {
                    updateFeed(isHidden);
                }
            } else if (coverEnabled) {
                checkCoverPermission(allGranted);
            } else if (!coverEnabled && anchorView != null) {
                openCamera(anchorView, coverEnabled, allGranted, null);
            }
        }
    }

    public void lockInput() {
        if (hasExistingContent) return;
        hasExistingContent = true;
    }

    public void unlockInput() {
        if (!hasExistingContent) return;
        hasExistingContent = false;
    }

    public void releaseLockIfIdle() {
        // Unlocks only while locked and when there is no cover and no direction card.
        if (coverJson == null && !hasEmptyDirection() && hasExistingContent) {
            unlockInput();
        }
    }

    /**
     * Views are set fully visible and the camera frame hidden without any animation. onCompleted
     * is invoked right away with a null Animator, so listeners must not use that argument.
     */
    public void fadeOutViews(boolean show, Animator.AnimatorListener onCompleted) {
        for (View item : animatingViews) {
            item.setAlpha(1);
            item.setVisibility(View.VISIBLE);
        }
        cameraFrame.setVisibility(View.GONE);
        cameraFrame.setAlpha(0f);
        if (onCompleted != null) {
            onCompleted.onAnimationEnd(null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A pending action runs on exactly one hidden-state change and is then dropped. When it is
        // set, the craft-item handling below is skipped for that change.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        } else if (fromCraftItem && isCropping) {
            InputMethodUtils.hideKeyboard(o());

            // Hiding resets the editor to page 0 and refreshes it. Showing it again pauses media.
            if (hidden) {
                resetState();
                pageIndex = 0;
                refresh();
            } else {
                pauseMedia();
            }
        }
    }

    @Override
    public int getFooterHeight() {
        // Reports the current scroll offset, or 0 before the scroll view exists.
        return scrollView != null ? scrollView.getScrollY() : 0;
    }

    public void openPreviousStep() {
        if (t() != null && t() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment) t()).showHeader();
        }
    }

    public void openNextStep() {
        if (t() != null && t() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment) t()).hideHeader();
        }
    }

    public void applyLocale(LocaleInfo newLocale) {
        applyLocale(newLocale, false);
    }

    public void applyLocale(LocaleInfo newLocale, boolean forceReload) {
        // Set first because every label lookup below reads language. forceReload reloads strings
        // before any text is applied.
        language = newLocale;
        if (forceReload)
            loadStrings();

        if (adapter != null) {
            adapter.setLanguage(language);
        }

        doneLabel.setText(R.string.video_editor);
        countLabel.setText(sectionTitle);
        bindPublishState(craftJson);

        titleField.setHint(titleHint);
        bodyField.setHint(LocalizedStrings.getLocalizedString(language, R.string.subtitle));

        captionEdit.setHint(LocalizedStrings.getLocalizedString(language, R.string.story_behind));
        addIngredientsText.setText(LocalizedStrings.getLocalizedString(language, R.string.add_materials));
        descriptionLabel.setText(LocalizedStrings.getLocalizedString(language, R.string.record_step));
        counterLabel.setText(LocalizedStrings.getLocalizedString(language, R.string.write_step));
        hintLabel.setText(LocalizedStrings.getLocalizedString(language, R.string.take_photo_or_video));

        advancedHeaderTitle.setText(stepsLabel);
        materialsHeaderText.setText(headerTitle);

        String headline = LocalizedStrings.getLocalizedString(language, R.string.headline);
        addMaterialGroupText.setText(headline);
        addDirectionGroupText.setText(headline);
        addMaterialText.setText(LocalizedStrings.getLocalizedString(language, R.string.add_material));
        addDirectionText.setText(LocalizedStrings.getLocalizedString(language, R.string.add_direction));
        updateTitle();

        collectionTitle.setText(LocalizedStrings.getLocalizedString(language, R.string.select_a_board));
        addButtonLabel.setText(LocalizedStrings.getLocalizedString(language, R.string.sync_on_wifi_only_message));
        ingredientCountText.setText(LocalizedStrings.getLocalizedString(language, R.string.edit_photo_location));
        updateButtonLabels();

        tagLabel.setText(LocalizedStrings.getLocalizedString(language, R.string.create_new_collection));
        searchField.setHint(LocalizedStrings.getLocalizedString(
            language, R.string.new_board_hint,
            CraftApplication.requireInstance().getConfiguration().getDisplayName()));

        if (headerLabel != null) {
            headerLabel.setText(LocalizedStrings.getLocalizedString(language, R.string.success_publish));
        }
        if (publishMessageText != null) {
            publishMessageText.setText(LocalizedStrings.getLocalizedString(language, R.string.success_publish_desc));
        }

        if (bottomSheet != null) {
            bottomSheet.setLanguage(newLocale);
        }

        String directionHint = LocalizedStrings.getLocalizedString(language, R.string.direction_field_placeholder);
        String materialHint = LocalizedStrings.getLocalizedString(language, R.string.material_field_placeholder);

        if (directionEditors != null) {
            for (ThumbnailPanel editor : directionEditors) {
                editor.inputField.setHint(directionHint);
            }
        }

        if (materialRows != null) {
            for (MaterialRow editor : materialRows) {
                editor.inputField.setHint(materialHint);
            }
        }
        bindLocale(language);
        // Re-applied so the saving state shows in the new language.
        setSaving(isUploading);
    }

    private void updateButtonLabels() {
        if (footerText != null)
            footerText.setText(LocalizedStrings.getLocalizedString(language, R.string.all_photos));
        if (addStepButton != null)
            addStepButton.setText(LocalizedStrings.getLocalizedString(language, R.string.next_continue));
        if (saveButton != null)
            saveButton.setText(LocalizedStrings.getLocalizedString(language, R.string.cancel));
        if (categoryLabel != null)
            categoryLabel.setText(LocalizedStrings.getLocalizedString(language, R.string.all_photos));
        if (boardLabel != null)
            boardLabel.setText(LocalizedStrings.getLocalizedString(language, R.string.latest_photos));
    }

    public void closeWhenReady() {
        if (isPreviewShown) {
            setDrawerVisible(false);
        } else {
            new Thread(() -> waitForReady()).start();
        }
    }

    private void waitForReady() {
        int attempts = 0;

        try {
            // Polls up to 15 times at 80 ms, about 1.2 seconds. If the preview never appears, the
            // drawer is left as it is.
            while (!isPreviewShown && attempts != 15) {
                Thread.sleep(80);
                attempts++;
            }
            // Also requires a live activity that is not finishing before work is handed back.
            if (isPreviewShown && o() != null && !o().isFinishing()) {
                runIfActive(this::closeIfReady);
            }
        } catch (InterruptedException ex) {
            ErrorLogger.log(ex);
        }
    }

    private void closeIfReady() {
        if (isAttached()) {
            setDrawerVisible(false);
        }
    }

    public void setDrawerVisible(final boolean visible) {
        try {
            if (visible) {
                // The blank row is added before the views are reset. Attachment is checked again
                // in the callback before the direction row is added.
                addBlankRow(false, false);
                fadeOutViews(visible, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        boolean attached = isAttached();
                        if (attached) {
                            addDirectionRow(attached, attached, visible);
                        }
                    }
                });
            } else {
                addDirectionRow(true, true, visible);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean isEditable() {
        return !readOnly;
    }
}
