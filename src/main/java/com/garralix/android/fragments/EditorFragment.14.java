package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.garralix.android.R;
import com.garralix.android.activities.CollectionsPopupActivity;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.language.LanguageDialogs;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CameraSupport;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.gcm.GcmNotifications;
import com.garralix.android.views.callbacks.BitmapListener;
import com.garralix.android.views.callbacks.PictureCaptureListener;
import com.garralix.android.views.callbacks.PictureSaveListener;
import com.garralix.android.views.callbacks.VideoProcessingListener;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popup.ItemPickerPopup;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor screen for one craft item. It handles the item's menu actions, translation, camera
 * capture into steps and the modal media list. The item's state lives in craftJson and
 * experienceJson.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleListener,
    CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject> {

    View contentFrame;
    View bottomOverlay;
    private Button addStepButton;
    LocaleInfo language;
    LocaleInfo localizer;
    private View anchorView = null;
    private String cameraTitle;
    private ThumbnailPanel pendingMedia;
    private ModalContainerView modalContainer;
    private CustomCameraView cameraView;
    int listHeight;
    private int captureQuality;
    public long offlineId = -1L;

    JSONObject craftJson;
    JSONObject experienceJson = null;
    JSONObject currentItem;
    Long itemId;
    Long itemRootId;
    boolean fromCraftItem = false;
    public Long parentRootId;
    boolean isBusy = false;
    private boolean cancelledByUser = false;
    private boolean coverEnabled = true;
    AnimatorSet animatorSet;

    Long languageRootId;
    private boolean isPublished = false;
    private boolean isCropping;
    boolean isAnimating;
    boolean isDragging;
    Map<View, ThumbnailPanel> mediaByView = new HashMap<>();
    List<EditTextBinding> bindings = new ArrayList<>();
    private boolean isStaffPick;
    private boolean isApproved;
    int dragPosition;
    MediaPlayer mediaPlayer;
    float lastSensorValue;
    int focusedIndex;
    /**
     * Resolved when the fragment instance is created, not when its view is built.
     */
    String headerTitle = LocalizedStrings.getString(R.string.header_materials, new Object[0]);
    String selectBoardHint = LocalizedStrings.getString(R.string.select_a_board, new Object[0]);
    boolean fromTimelineFilter = false;
    /**
     * Counts captures whose saving or processing has not finished yet. Picture-ready and
     * video-complete callbacks raise it, and failures or finished processing lower it.
     * restoreMediaList checks it.
     */
    int pendingCaptures = 0;
    boolean automationRequested = false;

    /**
     * Returns true only when the translation picker is shown. Every other branch, including ones
     * that start work, returns false.
     */
    private boolean handleMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_featured) {
            dismissDialog();
            // The flag is flipped before the request so the request carries the new value. The
            // same flip applies to the approved flag below.
            isStaffPick = !isStaffPick;
            Api.getUncached("/api/admin/item/set-staff-pick.json",
                    "id", this.itemId,
                    "isStaffPick", isStaffPick).enqueue(new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ToastUtils.showToast(EditorFragment.this.m(), "Approved");
                    dismissBaseDialog();
                }

                @Override
                public void onComplete(ApiResponse response) {
                    DialogUtils.showRequestError(EditorFragment.this.m(), response.getError());
                    dismissBaseDialog();
                }
            });
        } else if (itemId == R.id.action_approved) {
            dismissDialog();
            isApproved = !isApproved;
            Api.getUncached("/api/admin/item/set-approved.json",
                    "id", this.itemId,
                    "isApproved", isApproved).enqueue(new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ToastUtils.showToast(EditorFragment.this.m(), "Approved");
                    dismissBaseDialog();
                }

                @Override
                public void onComplete(ApiResponse response) {
                    DialogUtils.showRequestError(EditorFragment.this.m(), response.getError());
                    dismissBaseDialog();
                }
            });
        } else if (itemId == R.id.action_video_stabilization) {
            // Created on demand so the toggle can be stored when the item has no experience data
            // yet.
            if(experienceJson == null) experienceJson = new JSONObject();
            try {
                // Reads the current setting and stores its negation. scheduleSave then persists it
                // like any other edit.
                boolean isStabilized = shouldStabilizeVideo();
                experienceJson.put("stabilizeVideo", !isStabilized);
                scheduleSave();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        } else if (itemId == R.id.action_preview) {
            try {
                JSONObject craftItem = getCraftData();
                // Marks the object being opened as a preview launched from the editor.
                craftItem.put("_previewFromEditor", true);
                IntentLauncher.openVerticalObject(m(), craftItem);
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
        } else if (itemId == R.id.action_change_language) {
            observeLanguage();
        } else if (itemId == R.id.action_pick_a_folder) {
            // The folder picker needs an item id, so nothing happens for an item that has none.
            // Request code 4 identifies the result.
            if (this.itemId != null) {
                CollectionsPopupActivity.startWithFolderType(this, getCraftData(), "editor", 4);
            }
        } else if (itemId == R.id.action_sync_on_wifi) {
            // A checkable menu item does not flip its own check mark on tap, so it is flipped here
            // before the setting is applied.
            boolean isChecked = !item.isChecked();
            item.setChecked(isChecked);
            applySyncSetting(isChecked);
        } else if (itemId == R.id.action_add_translation) {
            // A translation needs a positive root id. With a null, zero or negative root id, the
            // menu action is not consumed.
            if (itemRootId == null || itemRootId <= 0L) return false;
            LanguageDialogs.showTranslationPickerExcluding(o(), language, locale -> createTranslation(locale));
            return true;
        } else if (itemId == R.id.action_remove_item) {
            if (craftJson == null) return false;
            DialogUtils.showConfirmDialogRes(o(), R.string.warning_item_delete_message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Before deleting, either the child view is shown or the cancel listener is
                    // cleared. onFailure undoes this with hideChild or dismissBaseDialog.
                    if (fromCraftItem) {
                        showChild();
                    } else {
                        setOnCancelListener(null);
                    }
                    CraftItemUtils2.deleteItem(EditorFragment.this.o(), craftJson, new CraftItemUtils2.Callback() {
                        @Override
                        public void onFinished(boolean wasOffline, ApiResponse response) {
                            // The delete result can arrive after the fragment is detached. In that
                            // case the local cleanup and broadcast are skipped.
                            if (!isAttached()) return;

                            JSONObject craftItem = getCraftData();
                            // The offline copy is always removed. The remote copy is removed only
                            // when the item has a positive server id.
                            SessionManager.getInstance().removeOfflineItem(craftItem);
                            long remoteId = craftItem.optLong("id", 0L);
                            if (remoteId > 0L) {
                                SessionManager.getInstance().removeItemByRemoteId(remoteId);
                            }
                            // offlineId stays -1 unless set from outside.
                            GcmNotifications.cancelProgressNotification(EditorFragment.this.o(), offlineId);

                            if (!wasOffline) {
                                CollectionCache.updateCoverMedia(craftJson);
                                if (EditorFragment.this.o() != null) {
                                    EditorFragment.this.o().finish();
                                }
                            } else {
                                if (EditorFragment.this.o() != null) {
                                    EditorFragment.this.o().finish();
                                }
                            }
                            // The broadcast needs both ids. A missing parentRootId is sent as 0.
                            if (itemRootId != null && EditorFragment.this.itemId != null) {
                                BroadcastManagerHelper.triggerItemDeleteDetailed(EditorFragment.this.o(), EditorFragment.this.itemId, itemRootId, offlineId, isPublished, parentRootId != null ? parentRootId : 0L);
                            }
                        }

                        @Override
                        public void onFailure(ApiResponse response, Failure failure) {
                            if (isAttached()) {
                                if (fromCraftItem) {
                                    hideChild();
                                } else {
                                    dismissBaseDialog();
                                }
                                ToastUtils.showErrorToast(EditorFragment.this.o(), failure);
                            }
                        }
                    });
                }
            });
        } else if (itemId == R.id.action_stats) {
            StatsPageActivity.open(o(), craftJson);
        }
        return false;
    }

    private void createTranslation(LocaleInfo locale) {
        try {
            // Deep copy made by a string round trip. This local shadows the field; the field is
            // still reached through this.craftJson.
            JSONObject craftJson = new JSONObject(getCraftData().toString());
            String translatedFrom = craftJson.optString("languageTag");
            String newLanguage = locale.toString();
            List<String> languages = JsonResponseUtils.getLanguages(this.craftJson, true);
            // If the target language already exists, that language of the root item is fetched.
            // Otherwise the current language is fetched with a 5000 timeout and rewritten below
            // into a new draft.
            boolean isExistingTranslation = languages.contains(newLanguage);
            ApiCall apiCall;
            if (isExistingTranslation) {
                apiCall = Api.getUncached("/api/item/get.json", "id", itemRootId, "languageTag", newLanguage, "refreshCache", "true");
            } else {
                apiCall = Api.getUncached("/api/item/get.json", "id", this.craftJson.optLong("rootId"), "languageTag", this.craftJson.optString("languageTag"), "refreshCache", "true", AppConstants.TIMEOUT_KEY, 5000);
            }
            final ApiCall request = apiCall;
            // Cancelling the progress dialog cancels the in-flight request.
            setOnCancelListener(dialog -> cancelRequest(request, dialog));
            apiCall.enqueue(new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    JSONObject item = response.getResult();
                    if (item != null) {
                        try {
                            // For a new translation the fetched item becomes an unsaved draft. Its
                            // id is set to -1, translatedFrom becomes the current language,
                            // languageTag becomes the target, and "published" is removed so the
                            // draft carries no published state.
                            if (!isExistingTranslation) {
                                item.putOpt("newCraft", true);
                                item.putOpt("id", -1);
                                item.putOpt("translatedFrom", language.toString());
                                item.putOpt("languageTag", locale.toString());
                                if (item.has("published")) item.remove("published");
                                CraftItemUtils2.addDraftLanguage(locale, item);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }

                        // When hosted in CraftItemTabFragment, the tab saves the item. In
                        // NewEditorActivity the editor is relaunched on the result and this
                        // activity finishes. Any other host only dismisses the dialog.
                        if (EditorFragment.this.t() != null && EditorFragment.this.t() instanceof CraftItemTabFragment) {
                            ((CraftItemTabFragment) EditorFragment.this.t()).saveNewCraftItem(item, locale);
                        } else {
                            // launchEditor takes this as an int: 1 inside NewEditorActivity, 0
                            // otherwise.
                            int isNewEditor = NewEditorActivity.class.isInstance(EditorFragment.this.o()) ? 1 : 0;
                            if (isNewEditor != 0) {
                                NewEditorActivity.launchEditor(EditorFragment.this.o(), item, false, false, 0L, isNewEditor, "translation");
                                finishActivity();
                            } else {
                                dismissBaseDialog();
                            }
                        }
                    }
                }

                @Override
                public void onComplete(ApiResponse response) {
                    dismissBaseDialog();
                    DialogUtils.showRequestError(EditorFragment.this.o(), response.getError());
                }
            });
            // Tracked when the request is enqueued, before any response arrives.
            AnalyticsHelper.trackEventAsync("Item Create Translation", "Item ID", itemId, "Item Root ID", itemRootId, "Translated From", translatedFrom, "Language", newLanguage);
        } catch (Exception e) {
            Logger.logError("Error adding new translation", e);
        }
    }

    /**
     * Used as the dialog cancel listener; the dialog argument is not read.
     */
    private static void cancelRequest(ApiCall call, DialogInterface dialog) {
        call.cancel();
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    /**
     * Drag shadow for a step image. It uses a rounded copy of the image's bitmap, or a light gray
     * fill when the drawable is not a BitmapDrawable.
     */
    private static class ImageDragShadow extends View.DragShadowBuilder {
        private int shadowWidth, shadowHeight;
        private Drawable shadowDrawable;

        public ImageDragShadow(CustomImageView imageView, int radius) {
            super(imageView);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                rounded.a(radius);
                shadowDrawable = rounded;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            // The shadow is twice the view's size and held at its center. For example, a 120x80
            // view gives a 240x160 shadow touched at (120, 80).
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);
            outShadowSize.set(shadowWidth, shadowHeight);
            outShadowTouchPoint.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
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

        /**
         * Built either from server JSON or from a local Uri only.
         */
        MediaItem(JSONObject json) {
            bind(json);
        }

        /**
         * Missing keys fall back to defaults: id 0, url "", progress 0, lib false and isVideo
         * false. Rebinding always clears uri.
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

        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }

    class RowBase {
        View bodyView;
        View actionView;
        View primaryView;
        View secondaryView;
        View tertiaryView;
        EditText inputField;

        private RowBase() {}

        public void setPrimaryVisible(boolean visible, boolean animate) {
            applyVisibility(primaryView, visible, animate);
        }

        public void setVisible2(boolean visible) {
            setPrimaryVisible2(visible, true);
        }

        public void setPrimaryVisible2(boolean visible, boolean animate) {
            applyVisibility(bodyView, visible, animate);
        }

        /**
         * A null view is ignored. Showing cancels any running animation and restores full alpha,
         * so a view caught mid-fade ends fully visible. Hiding uses GONE, so the view takes no
         * layout space.
         */
        public void applyVisibility(View view, boolean visible, boolean animate) {
            if (view == null) return;

            if (visible) {
                view.animate().cancel();
                view.setAlpha(1);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    class MaterialRow extends RowBase {
        View container;
        Long rowId;
        boolean expanded;

        MaterialRow(EditText editText, View container, Long id, boolean expanded, View v) {
            this.inputField = editText;
            this.container = container;
            this.rowId = id;
            this.expanded = expanded;
        }

        /**
         * Material rows keep their primary view's visibility as it is.
         */
        @Override
        public void setPrimaryVisible(boolean visible, boolean animate) {
            // NOOP
        }
    }

    private class CharCountWatcher implements TextWatcher {
        TextView counterView;
        int maxLength;

        public CharCountWatcher(TextView textView, int length) {
            this.counterView = textView;
            this.maxLength = length;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Shows the current length against the limit, for example "12 / 140". It never trims the
         * text.
         */
        @Override
        public void afterTextChanged(android.text.Editable s) {
            if (s != null) {
                counterView.setText(s.length() + " / " + maxLength);
            } else {
                counterView.setText("0 / " + maxLength);
            }
        }
    }

    public interface ToolbarProvider {
        Stopwatch getToolbar();
    }

    public interface ActionListener {
        void onAction();
    }

    private interface DismissListener {
        boolean onFinishDismiss();
    }

    public interface MediaClickListener {
        void onMediaClick(CardView cardView, CustomImageView imageView, MediaItem mediaItem, JSONObject json);
    }

    /**
     * Does nothing while the modal container is animating. Each picture taken here becomes step
     * media through addMediaToStep.
     */
    public void beginCapture(final ThumbnailPanel panel, final View anchor, boolean fromCard) {
        boolean hasAnimations = modalContainer.isAnimationRunning();
        if (hasAnimations) return;

        anchor.requestFocus();
        hideCover();
        closeModal2();
        cameraView.setVideoCaptureListener(null);
        cameraView.setCustomCameraViewListener(new CustomCameraView.CaptureCallback() {
            @Override
            public void onCaptureStart() {
                // While busy, starting a capture publishes the modal's current media. Otherwise
                // the camera stops and the modal closes.
                if (isBusy) {
                    publishMedia(modalContainer.getMedias());
                } else {
                    cameraView.stopCamera();
                    closeModalAnimated(true);
                }
            }

            @Override
            public void onPictureReady(final CustomCameraView.PictureCapture capture) {
                capture.addListener(new PictureCaptureListener() {
                    @Override
                    public void onCaptured(CustomCameraView.PictureSaveTask pictureTask, CustomCameraView.PictureBitmapTask bitmapTask, Throwable t) {
                        if (t != null) {
                            ToastUtils.showToastRes(EditorFragment.this.m(), R.string.error_message_favorite);
                        } else {
                            bitmapTask.addListener(new BitmapListener() {
                                @Override
                                public void onBitmapReady(Bitmap bitmap) {
                                    // A null bitmap gives a null preview drawable.
                                    final Drawable previewDrawable = bitmap != null ? new BitmapDrawable(bitmap) : null;
                                    MediaClickListener clickListener = new MediaClickListener() {
                                        @Override
                                        public void onMediaClick(CardView cardView, CustomImageView imageView, MediaItem mediaItem, final JSONObject json) {
                                            // The preview shows at once. The saved file's uri and
                                            // the json "url" are filled in only when saving
                                            // finishes, after the modal has closed.
                                            imageView.setPreview(previewDrawable);
                                            closeModalWith(new ActionListener() {
                                                @Override
                                                public void onAction() {
                                                    pictureTask.addListener(new PictureSaveListener() {
                                                        @Override
                                                        public void onFinishSavingPictureBitmap(File file, Uri uri, Bitmap bitmap, boolean isFlipped, Exception ex, long time) {
                                                            mediaItem.uri = uri;
                                                            try {
                                                                json.put("url", uri.toString());
                                                            } catch (Exception e) {
                                                                ErrorLogger.log(e);
                                                            }
                                                            panel.updateMediaState();
                                                            bindMediaPreview(imageView, mediaItem, previewDrawable);
                                                            imageView.refresh();
                                                            onSaved(json, file, isFlipped);
                                                            IntentLauncher.scanMediaFile(EditorFragment.this.m(), file);
                                                        }
                                                    });
                                                }
                                            }, false);
                                        }
                                    };
                                    addMediaToStep(panel, null, null, previewDrawable, true, false, clickListener);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onPhotoSaved(File file, Uri uri, Bitmap bitmap, int index, int total, int quality) {
                // A saved photo from this path goes on to the video trimmer.
                startVideoTrim(panel, uri, null, true);
            }

            @Override
            public void onCaptureError(Exception error) {
                ToastUtils.showToast(EditorFragment.this.o(), error.getLocalizedMessage());
            }
        });

        // hasAnimations is always false here, because the method returned earlier otherwise.
        coverEnabled = hasAnimations;
        anchorView = anchor;
        String label = buildStepLabel(panel.counterView.getText());
        boolean hasFeatures = CameraSupport.isAvailable();
        if (hasFeatures) {
            pendingMedia = panel;
            openCamera(anchor, hasAnimations, fromCard, label);
        } else {
            pendingMedia = panel;
            // The positive choice opens the camera without animation. The negative choice marks
            // the flow as user-cancelled and shows the board picker for the same panel.
            DialogUtils.showPhotoPicker(m(), (dialog, which) -> openCamera(anchor, false, fromCard, label), (dialog, which) -> {
                cancelledByUser = true;
                showBoardPicker(panel);
            });
        }

    }

    public void resetPanels() {
        closeModal2();
    }

    /**
     * Returns null for a null or empty number. Otherwise it returns the localized step string, a
     * space, and the number, for example " 3" after the word.
     */
    public String buildStepLabel(CharSequence stepNumber) {
        boolean isEmpty = TextUtils.isEmpty(stepNumber);
        if (isEmpty) return null;
        return LocalizedStrings.getLocalizedString(localizer, R.string.step, new Object[0]) + " " + stepNumber;
    }

    public void startRecording(final View anchor, boolean fromCard) {
        boolean isCoverVisible = modalContainer.isAnimationRunning();
        if (isCoverVisible) return;

        // Zero means not yet resolved. The dimension is looked up once and reused for every
        // captured item built below.
        if (focusedIndex == 0) {
            focusedIndex = ResourceUtils.getDimensionPx(R.dimen.modal_horizontal_list_width);
        }
        if (listHeight == 0) {
            listHeight = ResourceUtils.getDimensionPx(R.dimen.modal_horizontal_list_height);
        }

        anchor.requestFocus();
        hideCover();
        closeModal2();
        resetPanels();

        cameraView.setCustomCameraViewListener(new CustomCameraView.CaptureCallback() {
            @Override
            public void onCaptureStart() {
                if (isBusy) {
                    publishMedia(modalContainer.getMedias());
                } else {
                    cameraView.stopCamera();
                    closeModalAnimated(true);
                }
            }

            @Override
            public void onPictureReady(final CustomCameraView.PictureCapture capture) {
                // Raised before the picture is saved. It is lowered on a capture error or once
                // saving finishes.
                ++pendingCaptures;
                capture.addListener(new PictureCaptureListener() {
                    @Override
                    public void onCaptured(final CustomCameraView.PictureSaveTask pictureTask, CustomCameraView.PictureBitmapTask bitmapTask, Throwable t) {
                        if (t != null) {
                            ToastUtils.showToastRes(EditorFragment.this.m(), R.string.error_capturing_media);
                            --pendingCaptures;
                        } else {
                            bitmapTask.addListener(new BitmapListener() {
                                @Override
                                public void onBitmapReady(Bitmap bitmap) {
                                    final BitmapDrawable previewDrawable = bitmap != null ? new BitmapDrawable(bitmap) : null;
                                    final boolean isFlipped = pictureTask.flipped;
                                    // An unflipped picture gets a placeholder entry with its
                                    // preview at once. A flipped one is added only after saving,
                                    // using the saved bitmap.
                                    final ModalContainerView.MediaEntry mediaEntry = !isFlipped
                                            ? modalContainer.addMedia(pictureTask, null, null, null, null, -1, -1, previewDrawable, isFlipped)
                                            : null;
                                    pictureTask.addListener(new PictureSaveListener() {
                                        @Override
                                        public void onFinishSavingPictureBitmap(File file, Uri uri, Bitmap bitmap, boolean isFlipped, Exception ex, long time) {
                                            JSONObject media = buildMediaItemFull(uri, false, focusedIndex, captureQuality, 2);
                                            attachFile(file, media);
                                            if (mediaEntry != null) {
                                                mediaEntry.flipped = isFlipped;
                                                mediaEntry.json = media;
                                            } else {
                                                modalContainer.addMedia(pictureTask, media, file, uri, bitmap, -1, -1, null, false);
                                            }
                                            IntentLauncher.scanMediaFile(EditorFragment.this.m(), file);
                                            --pendingCaptures;
                                        }
                                    });
                                }
                            });
                        }
                        // Capture resumes after every picture, failed or not, but only while the
                        // fragment is active.
                        runIfActive(() -> afterPictureHandled());
                    }

                    private void afterPictureHandled() {
                        cameraView.resumeCapture();
                    }
                });
            }

            @Override
            public void onCaptureError(Exception error) {
                ToastUtils.showToast(EditorFragment.this.o(), error.getLocalizedMessage());
            }

            @Override
            public void onPhotoSaved(File file, Uri uri, Bitmap bitmap, int index, int total, int quality) {
            }
        });
        cameraView.setVideoCaptureListener(new CustomCameraView.CameraCallback() {
            @Override
            public void onComplete() {
                // A video is counted when recording completes. It is uncounted on failure or when
                // processing ends, and the check below keeps the count from going negative.
                ++pendingCaptures;
            }

            @Override
            public void onTaskFailed(Throwable e) {
                --pendingCaptures;
            }

            @Override
            public void onTaskSucceeded(final CustomCameraView.VideoFinishTask task) {
                // A task that is already finished gets no placeholder. Its entry is added once
                // processing ends.
                final ModalContainerView.MediaEntry mediaEntry = task.finished
                        ? null
                        : modalContainer.addMedia(null, task, null, null, null, null, -1, -1, null, true);
                task.addListener(new VideoProcessingListener() {
                    @Override
                    public void onFinishVideoProcessing(File file, Uri uri, Bitmap bitmap, int index, int total, int quality, boolean failed) {
                        if (failed) {
                            ToastUtils.showToastRes(EditorFragment.this.m(), R.string.error_capturing_media);
                        } else {
                            JSONObject media = buildMediaItemFull(uri, true, focusedIndex, captureQuality, quality);
                            attachFile(file, media);
                            if (mediaEntry != null) {
                                mediaEntry.json = media;
                                mediaEntry.notifyOwner();
                            } else {
                                modalContainer.addMedia(null, task, media, file, uri, null, -1, -1, null, true);
                            }
                            IntentLauncher.scanMediaFile(EditorFragment.this.m(), file);
                        }
                        IntentLauncher.scanMediaFile(EditorFragment.this.m(), file);
                        if (pendingCaptures > 0) {
                            --pendingCaptures;
                        }
                    }
                });
            }
        });
        // isCoverVisible is always false here, because the method returned earlier otherwise.
        coverEnabled = isCoverVisible;
        anchorView = anchor;
        // Looked up once and cached for later recordings.
        if (cameraTitle == null) {
            cameraTitle = LocalizedStrings.getString(R.string.record_mode_title, new Object[0]);
        }
        boolean hasFeatures = CameraSupport.isAvailable();
        // When camera support is unavailable, nothing opens, unlike beginCapture.
        if (hasFeatures) {
            openCameraWithOptions(anchor, isCoverVisible, fromCard, cameraTitle, hasFeatures);
        }
    }

    /**
     * Skipped while busy with captures still outstanding. Otherwise the container's list is
     * replaced with an empty one and the restored entries are added back. The copy is taken before
     * that reset.
     */
    private void restoreMediaList(ArrayList<ModalContainerView.MediaEntry> restoredList) {
        boolean outstandingMedia = pendingCaptures > 0;
        boolean pending = isBusy && outstandingMedia;
        if (pending) return;
        ArrayList medias = new ArrayList<>(restoredList);
        modalContainer.setMediaList(new ArrayList<>());
        if (medias.size() > 0) {
            addMediaItems(medias, true);
        }
    }

    public void dismissModal() {
        ModalContainerView modalContainer = this.modalContainer;
        if (modalContainer != null) {
            modalContainer.makeVisible();
        }
    }

    public boolean isPreviewVisible() {
        return isCropping;
    }

    /**
     * Acts only while cropping is active.
     */
    public void hidePreview() {
        if (isPreviewVisible()) {
            addMaterialFocused(false);
            fadeOutViews(false, (Animator.AnimatorListener) null);
            dismissModal();
        }
    }

    /**
     * Reports transitions, not every edit. Length 0 reports empty. Length 1 reports non-empty,
     * including when deleting down to one character. Pasting straight from empty to two or more
     * characters reports nothing.
     */
    abstract class EmptyStateWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            if (s != null) {
                String text = s.toString();
                if (text.length() == 0){
                    onEmptyChanged(true);
                } else if (text.length() == 1) { // first character entered
                    onEmptyChanged(false);
                }
            }
        }

        public abstract void onEmptyChanged(boolean empty);
    }

    /**
     * The trimmer is removed from contentLayout only if it is attached to a parent. The field is
     * cleared either way.
     */
    public void removeVideoTrimmer() {
        K4LVideoTrimmer videoTrimmer = this.videoTrimmer;
        if (videoTrimmer != null) {
            if (videoTrimmer.getParent() != null) {
                contentLayout.removeView(this.videoTrimmer);
            }
            this.videoTrimmer = null;
        }
    }
}
