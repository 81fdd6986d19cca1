package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.language.LanguageDialogs;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CountryFlags;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.MediaGridAdapter;
import com.garralix.android.views.lists.UploadListAdapter;
import com.garralix.android.views.popup.ItemPickerPopup;
import com.lyft.android.scissors.CraftCropView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener,
        LifecycleListener, CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject> {
    /**
     * Starts at -1 until assigned, and is sent with craftJson in item update broadcasts.
     */
    public long offlineId = -1L;
    int minItemCount;
    private boolean autoSave = true;
    private boolean isHidden = false;
    boolean fromCraftItem = false;
    private boolean isApproved;
    private boolean isStaffPick;
    private boolean cancelledByUser = false;
    private boolean awaitingDismiss = false;
    private boolean isPublished = false;
    Long itemRootId;
    JSONObject craftJson;
    JSONObject coverJson;
    boolean activityTransparent;
    boolean cameraActive;
    boolean isAnimating;
    boolean isLauncherPass;
    boolean stabilizeEnabled;
    AnimatorSet animatorSet;
    Map<View, ThumbnailPanel> mediaByView = new HashMap<>();
    List<JSONObject> selectedItems;
    List<JSONObject> pendingItems = new ArrayList<>();
    Object lock = new Object();
    String moveDownLabel = LocalizedStrings.getString(R.string.move_down);
    boolean isSectionOpen = false;
    boolean automationRequested = false;
    androidx.appcompat.app.b_2 mAlertDialog;
    View idleClickView;
    View headerView;
    private int startOffset;
    private int extraOffset;
    int contentWidth;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    public Handler mainHandler = new Handler();
    private CustomCameraView cameraView;
    private View boardPanel;
    private View previewContainer;
    private CustomImageView previewImageView;
    private View pageOverlay;
    private View pageDivider;
    private ContentLoadingProgressBar loadingIndicator;
    private CraftCropView cropView;
    private ViewStub galleryStub;
    private View footerView2;
    private Button saveButton;
    private Button addStepButton;
    private RecyclerView filterList;
    private TextView categoryLabel;
    private TextView boardLabel;
    private TextView footerText;
    private ViewStub stubView;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout gallerySwipeRefresh;
    private MediaGridAdapter filterAdapter;
    private ThumbnailPanel pendingMedia;
    CustomImageView coverImage;
    private RecyclerView mediaList;
    private UploadListAdapter mediaListAdapter;
    private TextView counterView;
    private EditText titleField;
    private TextView tagLabel;
    private ModalContainerView modalContainer;
    private JSONObject languagesJson;
    private View addDirectionRecordButton;
    private Button leftButton;
    private Button rightButton;
    private SwitchCompat autoSaveSwitch;
    private View footer;
    private String cameraTitle;
    private String sectionTitle;
    LocaleInfo language;
    LocaleInfo localizer;

    private interface DismissListener {
        boolean onFinishDismiss();
    }

    public interface ActionListener {
        void onAction();
    }

    public interface MediaClickListener {
        void onMediaClick(CardView card, CustomImageView thumbnail, MediaItem item, JSONObject node);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    public interface StopwatchProvider {
        Stopwatch getStopwatch();
    }

    private interface Action {
        void execute();
    }

    private class ViewEntry {
        View view;
        JSONObject json;
    }

    /**
     * Shows "length / max" after every edit; for example, 12 characters with a limit of 80 shows
     * "12 / 80". It only displays the count and never trims the text.
     */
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
            if (s != null) {
                counterView.setText(s.length() + " / " + maxLength);
            } else {
                counterView.setText("0 / " + maxLength);
            }
        }
    }

    /** Reports when the text becomes empty or gets its first character. */
    abstract class EmptyStateWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                String text = s.toString();
                // Fires only at length 0 or exactly 1. Later characters report nothing, and
                // pasting several characters into an empty field also reports nothing.
                if (text.length() == 0) {
                    onEmptyStateChanged(true);
                } else if (text.length() == 1) {
                    onEmptyStateChanged(false);
                }
            }
        }

        public abstract void onEmptyStateChanged(boolean isEmpty);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private void showEditorMenu(View v, View btn) {
        androidx.appcompat.widget.ai popup = new androidx.appcompat.widget.ai(o(), v, Gravity.TOP | Gravity.END);
        popup.b().inflate(R.menu.menu_editor, popup.a());
        popup.a().findItem(R.id.action_sync_on_wifi).setChecked(SessionManager.getInstance().isSyncOnlyOnWifi());

        MenuItem approveItem = popup.a().findItem(R.id.action_approved);
        // The approve and feature items are shown only to admins, checked from the current flags.
        if (SessionManager.getInstance().isAdmin()) {
            approveItem.setVisible(true);
            approveItem.setChecked(isApproved);
        } else {
            approveItem.setVisible(false);
        }

        MenuItem featureItem = popup.a().findItem(R.id.action_featured);
        if (SessionManager.getInstance().isAdmin()) {
            featureItem.setVisible(true);
            featureItem.setChecked(isStaffPick);
        } else {
            featureItem.setVisible(false);
        }

        MenuItem videoItem = popup.a().findItem(R.id.action_video_stabilization);
        if (automationRequested) {
            videoItem.setChecked(shouldStabilizeVideo());
        } else {
            // automationRequested is false here, so the stabilization item is hidden.
            videoItem.setVisible(automationRequested);
        }

        MenuItem langItem = popup.a().findItem(R.id.action_change_language);
        try {
            // The trailing spaces leave room for the flag: the span covers only the last space,
            // and the other two give a gap after the text.
            SpannableStringBuilder str = new SpannableStringBuilder(
                    LocalizedStrings.getString(R.string.change_language, localizer) + "   ");
            Drawable flagDrawable = p().getDrawable(CountryFlags.getFlagResourceForLocale(language.getLocale()));
            // An ImageSpan draws using the drawable's bounds, so without them the flag would have
            // no size.
            flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(flagDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            langItem.setTitle(str);
        } catch (Exception e) {
            // If the flag cannot be built, the menu still opens with its default title.
            ErrorLogger.logException(e);
        }

        popup.a(item -> onMenuItemSelected(item));
        popup.c();
    }

    private boolean onMenuItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    private void onSyncSwitchChanged(CompoundButton button, boolean checked) {
        applySyncSetting(checked);
    }

    private void refreshCollectionViews() {
        setupCollectionViews();
    }

    private void onAddDirectionRecordClick(View v) {
        startRecording(addDirectionRecordButton, false);
    }

    private void onConfirmPublishClick(View v) {
        confirmPublish();
    }

    /**
     * true means sync only on Wi-Fi. The switch, the session setting, editability and the job
     * manager are all driven from this one value, then a save is scheduled. Exceptions are logged
     * and the remaining steps are skipped.
     */
    private void applySyncSetting(boolean value) {
        try {
            autoSaveSwitch.setChecked(value);
            SessionManager.getInstance().setSyncOnlyOnWifi(value);
            setEditable(value);
            if (value && !NetworkUtils.isWifiConnected(m())) {
                CraftApplication.requireInstance().getJobManager().b();
            } else {
                CraftApplication.requireInstance().getJobManager().a();
            }

            // This reduces to value || !autoSave: the item update broadcast is skipped only when
            // turning the setting off while autoSave is on.
            if ((!value && !autoSave) || value) {
                BroadcastManagerHelper.triggerItemUpdate(o(), craftJson, offlineId);
            }

            scheduleSave();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private void observeLanguage() {
        LanguageDialogs.showTranslationPicker(m(), newLoc -> setLanguage(newLoc));
    }

    /**
     * Selecting the current locale changes nothing. Otherwise the old tag is replaced by the new
     * one in the "published" or "draft" list, and the new tag goes to the end.
     */
    private void setLanguage(LocaleInfo newLoc) {
        boolean unchanged = newLoc.equals(language);
        if (!unchanged) {
            showChild();
            // The old tag must be read before language is reassigned on the next line.
            String oldTag = language.getLanguageTag();
            language = newLoc;
            if (languagesJson != null) {
                String key = isPublished ? "published" : "draft";
                JSONArray translations = languagesJson.optJSONArray(key);
                if (translations != null) {
                    JSONArray updated = new JSONArray();
                    int count = translations.length();
                    // Other tags keep their order and every copy of the old tag is dropped. For
                    // example, ["en","de"] with old "en" and new "fr" becomes ["de","fr"]. A
                    // missing list leaves languagesJson unchanged.
                    for (int i = 0; i < count; i++) {
                        String tag = translations.optString(i);
                        if (tag != null && !tag.equals(oldTag)) {
                            updated.put(tag);
                        }
                    }
                    updated.put(newLoc.getLanguageTag());
                    try {
                        languagesJson.put(key, updated);
                    } catch (JSONException e) {
                        ErrorLogger.logException(e);
                    }
                }
            }
            finishAsync(language);
            bindLocale(language);
            scheduleSave();
        }
    }

    /**
     * Shows the title, or the localized "untitled" text when the field is empty.
     */
    private void updateTitle() {
        String title = titleField.getText().toString();
        if (TextUtils.isEmpty(title)) {
            counterView.setText(LocalizedStrings.getLocalizedString(
                    localizer, R.string.untitled));
        } else {
            counterView.setText(title);
        }
    }

    /**
     * Every condition must hold. A null modalContainer counts as closed, and a null cameraView
     * means not visible.
     */
    private boolean isCameraVisible() {
        boolean blocking = isCameraActive() ||
                modalContainer != null && modalContainer.isOpen();
        return !isActivityTransparent() && !blocking && isPickerOnScreen()
                && cameraView != null && !cameraView.isSwitching()
                && !cameraView.isQueuePlaying();
    }

    private void updateCameraState() {
        if (isCameraVisible()) {
            // Playback starts only when the cover is not already playing, so it does not restart.
            if (!coverImage.isPlaying()) {
                coverImage.play();
            }
        } else {
            coverImage.pausePlayback();
        }
    }

    /**
     * Built lazily on first call. The boardPanel guard matters because a ViewStub can be inflated
     * only once.
     */
    public View getUserGalleryView() {
        if (boardPanel == null) {
            boardPanel = stubView.inflate();
            previewContainer = boardPanel.findViewById(R.id.preview_container);
            previewImageView = (CustomImageView) boardPanel.findViewById(R.id.preview_image_view);
            // The preview uses a 4:3 ratio of the content width minus extraOffset on each side.
            // For example, 1080 with 40 per side gives 1000 as the base width.
            ViewUtils.Size size = ViewUtils.getAlignedSizeUp(contentWidth - extraOffset * 2, 1.3333334F);
            previewImageView.getLayoutParams().width = size.width;
            previewImageView.getLayoutParams().height = size.height;
            Toolbar toolbar = (Toolbar) boardPanel.findViewById(R.id.user_gallery_container_toolbar);
            toolbar.setNavigationOnClickListener(view -> onBackClick(view));
            refreshLayout = (SwipeRefreshLayout) boardPanel.findViewById(R.id.user_gallery_swipe_refresh_layout);
            mediaList = (RecyclerView) boardPanel.findViewById(R.id.user_gallery_recycler_view);
            mediaListAdapter = new UploadListAdapter(mediaList, refreshLayout);
            mediaListAdapter.setListener(new UploadListAdapter.UploadActionListener() {
                Interpolator interpolator;

                // Any running set is cancelled first so two sets never drive the same properties
                // at once. Each animator starts from the view's current value, so reversing
                // mid-flight does not jump.
                private void animatePanel(boolean added, Animator.AnimatorListener listener) {
                    if (animatorSet != null && animatorSet.isRunning()) {
                        animatorSet.cancel();
                    }

                    animatorSet = new AnimatorSet();
                    float alpha = added ? 1 : 0;
                    float scale = added ? 1 : 0.6f;
                    // The container must be visible before fading in. On hide it is set GONE only
                    // in the caller's end listener.
                    if (added) {
                        previewContainer.setVisibility(View.VISIBLE);
                    }
                    ObjectAnimator alpha1 = ObjectAnimator.ofFloat(previewContainer, View.ALPHA,
                            new float[]{previewContainer.getAlpha(), alpha});
                    alpha1.setDuration(160);
                    ObjectAnimator alpha2 = ObjectAnimator.ofFloat(previewImageView, View.ALPHA,
                            new float[]{previewImageView.getAlpha(), alpha});
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(previewImageView, View.SCALE_X,
                            new float[]{previewImageView.getScaleX(), scale});
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(previewImageView, View.SCALE_Y,
                            new float[]{previewImageView.getScaleY(), scale});
                    AnimatorSet inner = new AnimatorSet();
                    // On show the image starts 50 ms after the container fade (160 ms). On hide
                    // the container waits 80 ms so the image shrinks (350 ms) before the
                    // background fades.
                    if (added) {
                        inner.setStartDelay(50);
                    } else {
                        alpha1.setStartDelay(80);
                    }
                    inner.setDuration(350);
                    if (added) {
                        // The overshoot interpolator (tension 2) is created once and reused for
                        // every show.
                        if (interpolator == null) {
                            interpolator = new OvershootInterpolator(2);
                        }
                        inner.setInterpolator(interpolator);
                    } else {
                        inner.setInterpolator(ViewAnimations.accelerateDecelerateInterpolator);
                    }
                    inner.playTogether(alpha2, scaleX, scaleY);
                    animatorSet.playTogether(alpha1, inner);
                    if (listener != null) {
                        animatorSet.addListener(listener);
                    }
                    animatorSet.start();
                }

                @Override
                public void onItemLongPressed(final JSONObject node, final Drawable drawable) {
                    previewImageView.clearMedia();
                    previewImageView.showDrawable(drawable);
                    animatePanel(true, new AnimatorListenerAdapter() {
                        // Animator.cancel() delivers onAnimationCancel before onAnimationEnd, so
                        // this flag lets the end callback tell a finished show from one cut short
                        // by a newer animatePanel call; the full load and playback run only after
                        // an uninterrupted show.
                        boolean cancelled;

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation, boolean isReverse) {
                            boolean cancelled = this.cancelled;
                            if (!cancelled) {
                                previewImageView.loadJsonFull(node, size.width, size.height, drawable, true)
                                        .setDrawableIfLoaded(drawable).clearLoadCallback();
                                // cancelled is always false at this point, so a node without
                                // "isVideo" counts as a photo and does not start playback.
                                if (node.optBoolean("isVideo", cancelled)) {
                                    previewImageView.play();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onItemClicked(JSONObject node) {
                    // A playing video is paused before the panel fades out.
                    if (node.optBoolean("isVideo", false)) {
                        previewImageView.pausePlayback();
                    }
                    animatePanel(false, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Media is released only after the fade, so the image stays visible
                            // while shrinking.
                            previewImageView.clearMedia();
                            previewContainer.setVisibility(View.GONE);
                        }
                    });
                }
            });
            mediaListAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(final JSONObject node, int position, RecyclerView.y holder) {
                    if (cancelledByUser) {
                        dismissPanel();
                    }
                    if (pendingMedia != null) {
                        // The panel is copied into a final local so the deferred action adds the
                        // card to the step that was pending at click time.
                        final ThumbnailPanel panel = pendingMedia;
                        hideWithAnimation(new DismissListener() {
                            // Returning true keeps finishDismiss from restarting the camera
                            // preview, because closeModalWith takes over from here.
                            @Override
                            public boolean onFinishDismiss() {
                                return true;
                            }
                        });
                        closeModalWith(new ActionListener() {
                            @Override
                            public void onAction() {
                                MediaItem item = new MediaItem(node);
                                item.json = node;
                                CardView card = addMediaCard(panel.thumbnailStrip, item, panel);
                                panel.itemViews.put(card, item);
                                panel.cardViews.add(card);
                                scheduleSave();
                            }
                        }, false);

                    } else {
                        final boolean isVideo = node.optBoolean("isVideo");
                        if (!isVideo) {
                            hideWithAnimation(new DismissListener() {
                                @Override
                                public boolean onFinishDismiss() {
                                    return true;
                                }
                            });
                            closeModalWith(new ActionListener() {
                                @Override
                                public void onAction() {
                                    setCurrentItem(node);
                                    scheduleSave();
                                }
                            }, isVideo);
                        }
                    }
                }
            });
        }
        return boardPanel;
    }

    private void onBackClick(View view) {
        hideWithAnimation(null);
    }

    private void hideWithAnimation(final DismissListener listener) {
        // The panel is inflated first so mediaList exists before its scroll offset is read.
        if (boardPanel == null) {
            getUserGalleryView();
        }
        // The scroll offset is captured before the fade begins.
        startOffset = mediaList.computeVerticalScrollOffset();
        boardPanel.animate()
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Both cancel and end lead to finishDismiss, so the panel always ends up
                        // GONE whichever way the fade stops.
                        finishDismiss();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finishDismiss();
                    }

                    private void finishDismiss() {
                        openPreviousStep();
                        boardPanel.setVisibility(View.GONE);
                        awaitingDismiss = false;
                        if (listener != null) {
                            // A listener returning true suppresses the camera restart. Returning
                            // false restarts it at once unless the user cancelled. With no
                            // listener the restart is posted 50 ms later, again only when the user
                            // did not cancel.
                            if (!listener.onFinishDismiss() && !cancelledByUser) {
                                startCameraPreview();
                            }
                        } else if (!cancelledByUser) {
                            cameraView.postDelayed(() -> startCameraPreview(), 50);
                        }
                    }
                });
    }

    /**
     * Built lazily on first call. With fromCraftItem the view comes from CraftItemTabFragment
     * instead of inflating galleryStub.
     */
    public View getGalleryView() {
        if (footerView2 == null) {
            if (fromCraftItem) {
                footerView2 = ((CraftItemTabFragment) t()).getGalleryView();
            } else {
                footerView2 = galleryStub.inflate();
            }

            // saveButton and leftButton come from the same view id, as do addStepButton and
            // rightButton.
            saveButton = (Button) footerView2.findViewById(R.id.gallery_container_toolbar_crop_cancel_button);
            addStepButton = (Button) footerView2.findViewById(R.id.gallery_container_toolbar_crop_confirm_button);

            Toolbar toolbar = (Toolbar) footerView2.findViewById(R.id.gallery_container_toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPanel();
                }
            });
            categoryLabel = footerView2.findViewById(R.id.all_photos_text_view);
            boardLabel = footerView2.findViewById(R.id.latest_photos_text_view);
            footerText = footerView2.findViewById(R.id.gallery_container_toolbar_see_all_photos);
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isHidden is set before capture starts.
                    isHidden = true;
                    startCameraCapture();
                }
            });
            pageOverlay = footerView2.findViewById(R.id.gallery_list_container);
            pageDivider = footerView2.findViewById(R.id.gallery_crop_container);
            loadingIndicator = footerView2.findViewById(R.id.gallery_crop_image_view_progress_bar);
            cropView = footerView2.findViewById(R.id.gallery_crop_image_view);
            // 4:3 crop viewport
            cropView.setViewportRatio(1.3333334F);
            gallerySwipeRefresh = footerView2.findViewById(R.id.gallery_swipe_refresh_layout);
            filterList = footerView2.findViewById(R.id.gallery_recycler_view);
            filterAdapter = new MediaGridAdapter(filterList, gallerySwipeRefresh);
            filterAdapter.setActionListener(new MediaGridAdapter.ActionListener() {
                @Override
                public void onCloudClick() {
                    showItemPicker(pendingMedia);
                }

                @Override
                public void onGalleryClick() {
                    startCameraCapture();
                }
            });
            filterAdapter.setItemClickListener((view, imagePath, alreadyCropped, label, aspectRatio, rotate, placeholder) -> onCropImageSelected(view, imagePath, alreadyCropped, label, aspectRatio, rotate, placeholder));
            obtainTracker().mark("initGallery");
            leftButton = (Button) footerView2.findViewById(R.id.gallery_container_toolbar_crop_cancel_button);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPanel();
                }
            });
            rightButton = footerView2.findViewById(R.id.gallery_container_toolbar_crop_confirm_button);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cancel listener is cleared before cropping starts.
                    setOnCancelListener((DialogInterface.OnCancelListener) null);
                    runIfActive(() -> startCrop());
                }

                private boolean startCrop() {
                    new AsyncTask() {
                        boolean cropUnchanged;

                        @Override
                        protected Object doInBackground(Object[] params) {
                            File photoFile = null;

                            Bitmap bitmap;
                            // A null bitmap still arrives as one element, throws inside the try,
                            // is logged, and ends in the error toast because photoFile stays null.
                            if (params.length > 0) {
                                try {
                                    bitmap = (Bitmap) params[0];
                                    // Both ratios are rounded to two digits so a one-pixel
                                    // difference from cropping still compares equal. For example,
                                    // 1600x1200 gives 1.33, and a 1599x1200 crop gives 1.3325,
                                    // which also rounds to 1.33.
                                    float inputRatio = bitmap.getWidth() / (float) bitmap.getHeight();
                                    inputRatio = AppTextUtils.roundToDigits(inputRatio, 2);
                                    CraftCropView.a_2 crop = cropView.b();
                                    if (crop.a != null) {
                                        bitmap = crop.a;
                                        float outputRatio = bitmap.getWidth() / (float) bitmap.getHeight();
                                        outputRatio = AppTextUtils.roundToDigits(outputRatio, 2);
                                        photoFile = MediaFileUtils.getVideoCacheFile(MediaFileUtils.createJpegFileName("crop"));
                                        photoFile = MediaFileUtils.saveBitmap(o(), bitmap, photoFile);
                                        // True only when the user left the zoom at 1 and the crop
                                        // kept the input's rounded aspect ratio. The flag is
                                        // passed through saveSelectedImage to onSaved.
                                        cropUnchanged = cropView.getScale() == 1 && inputRatio == outputRatio;
                                    } else {
                                        // When the crop result holds no bitmap, its file is used
                                        // as is and cropUnchanged stays false.
                                        photoFile = crop.b;
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.logException(e);
                                }
                            }
                            return photoFile;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            onCropSaved((File) o);
                        }

                        protected void onCropSaved(File photoFile) {
                            if (photoFile != null) {
                                Uri fileUri = Uri.fromFile(photoFile);
                                saveSelectedImage(photoFile, fileUri, cropUnchanged);
                            } else {
                                ToastUtils.showToastRes(o(), R.string.gallery_image_select_error);
                            }
                            // The dialog is dismissed on both success and failure.
                            dismissBaseDialog();
                        }
                    }.execute(cropView.getImageBitmap());
                    return true;
                }
            });
            updateButtonLabels();
        }
        return footerView2;
    }

    private void onCropImageSelected(View view, String imagePath, final boolean alreadyCropped, final String label, final float aspectRatio, final boolean rotate, final Drawable colorDrawable) {
        if (imagePath != null) {
            imagePath = imagePath.replace("file://", "");
        }
        final File photoFile = new File(imagePath);
        if (!photoFile.exists()) {
            dismissPanel();
            ToastUtils.showToast(m(), "File not found");
            return;
        }
        // The float comparison is exact, so only images already reported as exactly 4:3 skip the
        // crop preview. The panel closes only when handleMediaFile returns true.
        if (alreadyCropped || aspectRatio == 1.3333334F) {
            if (handleMediaFile(photoFile, alreadyCropped, label, aspectRatio, rotate, colorDrawable)) {
                dismissPanel();
            }
        } else {
            animatePreviewIn(photoFile, photoFile);
        }
    }

    /**
     * On devices with Lollipop features the capture is shown through the camera view. Otherwise
     * the file is applied at once, either to the pending step or as the cover. In that branch
     * async is false, so every flag passed there is false.
     */
    private void saveSelectedImage(File photoFile, Uri fileUri, boolean cropUnchanged) {
        boolean async = AndroidVersions.hasLollipopFeatures();
        if (async) {
            if (pendingMedia != null) {
                cameraView.showCapturedMedia(fileUri, photoFile);
            } else {
                checkCoverPermission(false);
                cameraView.showCapturedMedia(fileUri, photoFile);
            }
        } else {
            if (pendingMedia != null) {
                addMediaToStep(pendingMedia, fileUri, photoFile, async, async);
                // Clearing pendingMedia ensures the next selection goes to the cover, not to the
                // same step again.
                pendingMedia = null;
            } else {
                coverJson = buildMediaItem(fileUri, async);
                CollectionCache.updateCoverMedias(itemRootId, coverJson, async);
                showCoverFromJson(coverJson, async, null);
                onSaved(coverJson, photoFile, cropUnchanged);
            }
        }
    }

    /**
     * Drag shadow drawn at twice the anchor's size. Non-bitmap drawables fall back to a light gray
     * fill.
     */
    private static class ImageDragShadow extends View.DragShadowBuilder {
        private int shadowWidth;
        private int shadowHeight;
        private Drawable shadowDrawable;

        public ImageDragShadow(CustomImageView imageAnchor, int cornerRadius) {
            super(imageAnchor);
            Drawable drawable = imageAnchor.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                androidx.core.graphics.drawable.b_2 dr = androidx.core.graphics.drawable.d.a(
                        imageAnchor.getContext().getResources(),
                        ((BitmapDrawable) drawable).getBitmap());
                dr.a(cornerRadius);
                shadowDrawable = dr;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point pShadowSize, Point pTouchPoint) {
            View v = getView();
            int width = v.getWidth();
            int height = v.getHeight();
            // A 100x80 view gives a 200x160 shadow held at (100, 80), its centre.
            shadowWidth = width * 2;
            shadowHeight = height * 2;
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);
            pShadowSize.set(shadowWidth, shadowHeight);
            pTouchPoint.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

    /**
     * bind resets uri to null, so a JSON-bound item is never also URI-backed. Missing keys take
     * the opt* defaults: id 0, progress 0, not library, not video.
     */
    class MediaItem {
        Uri uri;
        Long id;
        boolean isLibrary;
        JSONObject json;
        String url;
        boolean isVideo;
        int progress;

        MediaItem(Uri uri) {
            this.uri = uri;
        }

        MediaItem(JSONObject node) {
            bind(node);
        }

        public void bind(JSONObject node) {
            json = node;
            isLibrary = node.optBoolean("lib", false);
            id = node.optLong("id");
            url = node.optString("url");
            progress = node.optInt("p");
            isVideo = node.optBoolean("isVideo", false);
            uri = null;
        }
    }

}
