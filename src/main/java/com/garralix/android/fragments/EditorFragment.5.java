package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;
import com.garralix.android.R;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.Logger;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.holders.CollectionPlaceholderViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.CollectionItemsAdapter;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popup.ItemPickerPopup;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Editor screen that takes camera or gallery media into step panels, or into capturedPanels while
 * isBusy is set. It also shows the publish popup and creates collections from the picker.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleListener, CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject> {

    AnimatorSet coverAnimator;
    Drawable editorBackground;
    Drawable cameraBackground;
    LocaleInfo localizer;
    boolean busy;
    JSONObject currentItem;
    ArrayList<ThumbnailPanel> capturedPanels;
    private TextView titleTextView;
    private TextView headerLabel;
    private TextView publishMessageText;
    private boolean galleryPrepared;
    private RelativeLayout bottomBar;
    private int overlayMargin;
    private View cameraPreviewView;
    private View cameraOverlayView;
    private ViewGroup contentContainer;
    private View headerView;
    private CustomCameraView cameraView;
    private ModalContainerView modalContainer;
    private boolean isLocked;
    private ViewStub publishMessageStub;
    private View popupContent;
    private View popupFooter;
    private CustomImageView popupImage;
    private com.facebook.c.e celebrationController;
    private ThumbnailPanel pendingMedia;

    /**
     * Each executor has one thread, so its tasks run one at a time in submission order.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    // true while media is captured into a new set of panels instead of the open direction
    boolean isBusy = false;

    BroadcastReceiver collectionReceiver = new CollectionReceiver(this);

    List<ThumbnailPanel> panels = new ArrayList<>();

    /**
     * The camera closes before the cancel handling runs.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditorFragment.this.cameraView.closeCamera();
            EditorFragment.this.onCameraCancelled();
        }
    };

    boolean initialized = false;
    int animationDuration = 300;
    int stepIndex = 0;
    String moveUpText = LocalizedStrings.getString(R.string.move_up, new Object[0]);
    int pendingCount = 0;
    float lastAzimuth = -1.0F;
    float[] orientation = new float[3];

    /**
     * The idle timer runs only while the camera is open.
     */
    CustomCameraView.CameraStateListener cameraCallbacks = new CustomCameraView.CameraStateListener() {
        @Override
        public void onCameraOpened() {
            EditorFragment.this.cameraActive = true;
            EditorFragment.this.startIdleTimer();
        }

        @Override
        public void onCameraClosed() {
            EditorFragment.this.cameraActive = false;
            EditorFragment.this.cancelIdleTimer();
        }
    };

    private interface Action {
        void execute();
    }

    abstract class EmptyStateWatcher implements TextWatcher {

        public abstract void onEmptyChanged(boolean z);

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Only lengths 0 and 1 trigger a callback. A callback fires when the text is cleared and
         * when its first character is typed. Longer texts keep the last reported state.
         */
        public void afterTextChanged(Editable s) {
            if (s != null) {
                String q = s.toString();
                if (q.length() == 0) {
                    onEmptyChanged(true);
                } else if (q.length() == 1) {
                    onEmptyChanged(false);
                }
            }
        }
    }

    public void setupModalContainer() {
        // The container is fetched and cached on the first call. Later calls reuse it, but they
        // re-register every listener below.
        if (this.modalContainer == null) {
            this.modalContainer = ((CraftItemTabFragment) t()).getModalContainer();
            this.modalContainer.setIsEditor(true);
        }
        ModalContainerView modalContainerView = this.modalContainer;
        Integer valueOf = Integer.valueOf(R.color.camera_rec_mode_gallery_icon_bg);
        // Busy mode tints the media filter. Passing nulls clears the tint.
        if (isBusy) {
            modalContainerView.setMediaFilter(valueOf, Integer.valueOf(R.color.camera_rec_mode_gallery_text));
        } else {
            modalContainerView.setMediaFilter((Integer) null, (Integer) null);
        }
        this.modalContainer.setModalContainerViewListener(new ModalContainerView.ModalContainerViewListener() {
            @Override
            public void onOpenStart(ModalContainerView modalv) {

                EditorFragment.this.bottomBar.setVisibility(View.GONE);
                // Both window backgrounds are created lazily and then reused for every open and
                // close.
                if (EditorFragment.this.cameraBackground == null) {
                    EditorFragment.this.cameraBackground = new ColorDrawable(ResourceUtils.getColor(R.color.default_editor_background_color_camera));
                }
                o().getWindow().setBackgroundDrawable(EditorFragment.this.cameraBackground);

                if ((EditorFragment.this.t() != null) && ((EditorFragment.this.t() instanceof CraftItemTabFragment))) {
                    ((CraftItemTabFragment) EditorFragment.this.t()).hideCollectionsMask(true);
                }
                // The child is reset before the preview stops, while the modal covers the camera.
                EditorFragment.this.resetChild();
                EditorFragment.this.maybeStopPreview();
            }

            @Override
            public void onCloseStart(ModalContainerView p1) {
                if (EditorFragment.this.t() != null && (EditorFragment.this.t() instanceof CraftItemTabFragment)) {
                    ((CraftItemTabFragment) EditorFragment.this.t()).showCollectionsMask(true);
                }
            }

            @Override
            public void onCloseEnd(ModalContainerView container) {
                if (EditorFragment.this.isLargeScreen() && EditorFragment.this.getBaseActivity2() != null) {
                    EditorFragment.this.getBaseActivity2().onModalClosed();
                }

                // The idle timer is cancelled before the idle check runs. The child pauses before
                // the camera preview restarts.
                EditorFragment.this.cancelIdleTimer();
                EditorFragment.this.onIdleCheck();
                EditorFragment.this.pauseChild();
                EditorFragment.this.maybeStartPreview();
                if (EditorFragment.this.editorBackground == null) {
                    EditorFragment.this.editorBackground = new ColorDrawable(ResourceUtils.getColor(R.color.default_editor_background_color));
                }
                o().getWindow().setBackgroundDrawable(EditorFragment.this.editorBackground);

                // In busy mode the bottom bar, hidden in onOpenStart, stays hidden after closing.
                boolean b = isBusy;
                if (!b) {
                    EditorFragment.this.bottomBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onOpenEnd(ModalContainerView container) {

            }
        });

        if (this.modalContainer != null) {
            this.modalContainer.setShowVideoTooltip(false);
            this.modalContainer.getImageView().applyMute(false, false);
            this.modalContainer.setToolbarHeight(this.overlayMargin);

            this.modalContainer.setIsEditor(true);
            this.modalContainer.setGalleryGridAdapterListener(new ModalContainerView.GalleryGridListener() {
                @Override
                public void onPrimaryAction() {
                    EditorFragment.this.dismissModal2();
                }

                @Override
                public void onSecondaryAction() {
                    EditorFragment.this.showBoardPicker(EditorFragment.this.pendingMedia);
                }

                @Override
                public void onDismissRequested() {
                    EditorFragment.this.showItemPicker(EditorFragment.this.pendingMedia);
                }
            });
            this.modalContainer.setOnClickListener(this.cancelClickListener);
            this.modalContainer.setModalContainerViewMultipleCaptureListener(new ModalContainerView.MultipleCaptureListener() {
                @Override
                public void onMediasConfirmed(ArrayList<ModalContainerView.SelectedMedia> mediaItems, boolean isVideo) {
                    // In busy mode the confirmed media is published directly. Otherwise it is
                    // added as steps.
                    if (isBusy) {
                        EditorFragment.this.publishMedia(mediaItems);
                    } else {
                        EditorFragment.this.addMediaItems(mediaItems, isVideo);
                    }
                }
            });

            this.modalContainer.setOnGalleryMediaItemClickListener((view, path, isVideo, thumbnailUrl, aspectRatio, startVideo, placeholder) ->
                    onGalleryMediaItemClick(view, path, isVideo, thumbnailUrl, aspectRatio, startVideo, placeholder));
            this.refreshModalPreview();
        }
    }

    private void onGalleryMediaItemClick(View view, String path, boolean isVideo, String thumbnailUrl, float aspectRatio, boolean startVideo, Drawable placeholder) {
        String filePath = path != null ? path.replace("file://", "") : path;
        File f = new File(filePath);
        boolean exists = f.exists();
        if (!exists) {
            ToastUtils.showToast(m(), "File not found");
            return;
        }

        // Still images whose ratio differs from 4:3 (4/3 ≈ 1.3333) go through the crop preview.
        // Videos and 4:3 images are handled as they are. exists is always true at this point, so
        // the camera view is set to loading.
        if (!isVideo && aspectRatio != (4 / (float) 3)) {
            cameraView.setLoading(exists);
            animatePreviewIn(f, f);
        } else {
            handleMediaFile(f, isVideo, thumbnailUrl, aspectRatio, startVideo, placeholder);
        }
    }

    /**
     * Returns null when there are no panels.
     */
    private ThumbnailPanel getLastItem() {
        if (panels.size() > 0) {
            return panels.get(panels.size() - 1);
        }
        return null;
    }

    /**
     * pendingCount starts at the batch size and drops once per item as it is handled. Items handed
     * to a processor drop it later, in the processor's callback, not in this loop.
     */
    private void addMediaItems(ArrayList<ModalContainerView.SelectedMedia> localMedia, boolean isVideo) {
        int mediaCount = localMedia.size();
        this.pendingCount = localMedia.size();
        for (ModalContainerView.SelectedMedia item : localMedia) {
            ThumbnailPanel panel;
            if (isBusy) {
                panel = new ThumbnailPanel();
                panel.assignId();
                if (capturedPanels == null) {
                    capturedPanels = new ArrayList<>();
                }
                capturedPanels.add(panel);
            } else {
                // Outside busy mode a blank direction step is appended first and then read back as
                // the last panel. This way each selected item gets a step of its own.
                addDirectionRecordFull(null, null, null, null, true, false, false, null, false, true);
                panel = getLastItem();
            }
            // A copy that is never reassigned, so the processor lambdas below can capture it.
            ThumbnailPanel targetPanel = panel;
            if (item.file == null) {
                if (item.videoProcessor != null) {
                    item.videoProcessor.process((mediaFile, mediaUri, previewBitmap, portraitVideo, error, duration) ->
                            onMediaProcessed(item, targetPanel, mediaFile, mediaUri, previewBitmap, portraitVideo, error, duration));
                    continue;
                }
                if (item.imageProcessor != null) {
                    item.imageProcessor.process((mediaFile, mediaUri, previewBitmap, width, height, rotation, portraitImage) ->
                            onMediaReady(item, mediaFile, mediaUri, previewBitmap, width, height, rotation, portraitImage));
                }
                continue;
            }
            if (item.file == null && item.uri == null) {
                continue;
            }
            if (this.isBusy) {
                targetPanel.selectedItem = createMediaItem(item);
            } else {
                this.addMediaToStep(targetPanel, item.uri, item.file, item.getThumbnail(), item.width, item.height, item.isPortrait, item.isVideo);
            }
            this.pendingCount--;
        }

        // A video batch resets the panels after all items are queued. In busy mode the craft is
        // saved once per non-empty batch, not once per item.
        if (isVideo) {
            EditorFragment.this.resetPanels();
        }
        if (EditorFragment.this.isBusy) {
            if (mediaCount > 0) {
                EditorFragment.this.saveCraftInBackground();
            }
        }
    }

    /**
     * On error the item is not attached, but the count still drops, so pendingCount still reaches
     * the end of the batch.
     */
    private void onMediaProcessed(ModalContainerView.SelectedMedia item, ThumbnailPanel targetPanel, File mediaFile, Uri mediaUri, Bitmap previewBitmap, boolean portraitVideo, Exception error, long duration) {
        if (error == null) {
            item.uri = mediaUri;
            item.file = mediaFile;
            item.bitmap = previewBitmap;
            if (this.isBusy) {
                targetPanel.selectedItem = createMediaItem(item);
            } else {
                this.addMediaToStep(targetPanel, item.uri, item.file, item.getThumbnail(), item.width, item.height, portraitVideo, item.isVideo);
            }
        }
        this.pendingCount--;
    }

    /**
     * The file and uri are adopted only for non-portrait images. The count drops in every case,
     * and no panel is touched here.
     */
    private void onMediaReady(ModalContainerView.SelectedMedia item, File mediaFile, Uri mediaUri, Bitmap previewBitmap, int width, int height, int rotation, boolean portraitImage) {
        if (!portraitImage) {
            item.uri = mediaUri;
            item.file = mediaFile;
        }
        this.pendingCount--;
    }

    private MediaItem createMediaItem(ModalContainerView.SelectedMedia item) {
        MediaItem mediaItem = new MediaItem(item.uri);
        mediaItem.json = this.buildMediaItemFull(item.uri, item.isVideo, item.width, item.height, 2);
        mediaItem.isVideo = item.isVideo;
        return mediaItem;
    }

    /**
     * Returns false only when a video goes to trimming. Returns true when the media was previewed
     * or added directly.
     */
    private boolean handleMediaFile(File file, boolean isVideo, String thumbnailUrl, float aspectRatio, boolean startVideo, Drawable placeholder) {
        Uri uri = Uri.fromFile(file);

        Bitmap bitmap = null;
        if (thumbnailUrl != null) {
            // A thumbnail that fails to decode is logged and left null. The preview still goes
            // ahead without it.
            try {
                bitmap = BitmapFactory.decodeFile(MediaFileUtils.getPathFromUri(m(), Uri.parse(thumbnailUrl)));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        if (isVideo && !startVideo) {
            startVideoTrim(this.pendingMedia, uri, thumbnailUrl, startVideo);
        } else {
            // Before Lollipop the preview step is skipped and the media is added to the pending
            // panel directly.
            if (AndroidVersions.hasLollipopFeatures()) {
                if (this.pendingMedia != null) {
                    this.cameraView.showMediaPreview(uri, file, isVideo, bitmap, false, placeholder);
                } else {
                    // The cover permission is checked only when no panel is waiting for this
                    // media.
                    this.checkCoverPermission(false);
                    this.cameraView.showMediaPreview(uri, file, isVideo, bitmap, false, placeholder);
                }
            } else {
                addPickedMedia(this.pendingMedia, Uri.fromFile(file), file, bitmap, isVideo);
            }
            startVideo = true;
        }
        return startVideo;
    }

    /**
     * Nothing is shown in an instant app. The popup is inflated on the first call only, because a
     * ViewStub can be inflated once. Later calls reuse the views.
     */
    private void showPublishMessage() {
        boolean isInstantApp = ContextUtils.isInstantApp(o());
        if (isInstantApp) return;
        if (popupContent == null) {
            String[] videoUrls = {"asset:///gifs/gif-002.mp4", "asset:///gifs/gif-003.mp4"};
            int index = new Random().nextInt(videoUrls.length);
            float aspectRatio = 4 / (float) 3;
            if (index == 0) {
                aspectRatio = 1.0551181f;
            } else if (index == 1) {
                aspectRatio = 1.3318584f;
            } else if (index == 2) {
                aspectRatio = 1.8152174f;
            }

            this.popupContent = publishMessageStub.inflate();
            // Starts fully transparent, with the inner card scaled to zero, so the show animation
            // brings both in.
            this.popupContent.setAlpha(0);
            this.popupFooter = popupContent.findViewById(R.id.publish_message_inner_container);
            this.popupFooter.setScaleX(0);
            this.popupFooter.setScaleY(0);
            this.headerLabel = (TextView) popupFooter.findViewById(R.id.publish_message_container_text_view_awesome);
            this.publishMessageText = (TextView) popupFooter.findViewById(R.id.publish_message_container_text_view);
            this.headerLabel.setText(LocalizedStrings.getLocalizedString(this.localizer, R.string.success_publish, new Object[0]));
            this.publishMessageText.setText(LocalizedStrings.getLocalizedString(this.localizer, R.string.success_publish_desc, new Object[0]));

            this.popupImage = (CustomImageView) popupFooter.findViewById(R.id.publish_message_container_image_view);
            this.popupImage.setVideoLoop(true);

            this.popupContent.setOnClickListener(view -> {
                onPublishMessageClick(view);
            });

            // The player frame is given the chosen clip's aspect ratio. Resize mode 2 is the
            // library's fixed-height mode.
            View videoContainer = popupImage.getCustomImageViewDelegate().getPlayerView(popupImage);
            if (videoContainer instanceof AspectRatioFrameLayout) {
                AspectRatioFrameLayout layout = (AspectRatioFrameLayout) videoContainer;
                layout.setAspectRatio(aspectRatio);
                layout.setResizeMode(2);
                if (layout.getChildCount() > 0) {
                    View surface = layout.getChildAt(0);
                    if (surface instanceof SurfaceView) {
                        ((SurfaceView) surface).setZOrderOnTop(isInstantApp);
                        ((SurfaceView) surface).setZOrderMediaOverlay(isInstantApp);
                    }
                }
            }
            this.popupImage.setShowToggleSoundButton(isInstantApp);
            this.popupImage.loadImage(videoUrls[index]);
        }
        // isLocked marks the popup as visible. A second call while it is up does nothing.
        if (this.isLocked) {
            return;
        }
        // The camera preview stops while the clip plays. hidePublishMessage restarts it after the
        // fade.
        this.maybeStopPreview();
        this.isLocked = true;
        this.hideToolbar();
        ViewAnimations.show(this.popupContent, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                EditorFragment.this.celebrationController.b(1.0);
            }
        });
        this.popupImage.play();
        // Dismisses on its own after 8000 ms if the user has not tapped it first.
        new Handler().postDelayed(() -> {
            dismissPublishMessage();
        }, 8000);
    }

    private void onPublishMessageClick(View v) {
        hidePublishMessage();
    }

    private void dismissPublishMessage() {
        hidePublishMessage();
    }

    private void hidePublishMessage() {
        // isLocked is cleared before the 200 ms fade starts. A tap followed by the timer therefore
        // fades the popup only once.
        if (this.isLocked && this.popupContent != null) {
            this.isLocked = false;
            ViewAnimations.fadeOut(this.popupContent, 200, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    EditorFragment.this.scheduleHide();
                    EditorFragment.this.celebrationController.a((double) 0).k();
                    EditorFragment.this.popupImage.stopPlayback();
                    EditorFragment.this.maybeStartPreview();
                }
            });
        }
    }

    /**
     * The right button stays disabled until the preview bitmap has faded in, in showPreviewBitmap.
     * A null image shows an error and closes the panel.
     */
    private void animatePreviewIn(final Object image, final File fullSizeFile) {
        if (this.footerView2 == null) {
            this.getGalleryView();
        }
        if (image != null) {
            this.rightButton.setEnabled(false);

            this.cropView.setImageResource(0);
            this.cropView.setAlpha(0.0f);
            this.loadingIndicator.setVisibility(View.VISIBLE);
            // The first time through, the footer fades in over 300 ms and the image loads once
            // that animation stops. Later calls cross-fade and load at once.
            if (!this.cancelledByUser) {
                this.pageDivider.setVisibility(View.VISIBLE);
                this.pageOverlay.setVisibility(View.GONE);
                this.footerView2.setVisibility(View.VISIBLE);
                this.footerView2.animate().setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        EditorFragment.this.cancelledByUser = true;
                        EditorFragment.this.loadPreviewImage(image, fullSizeFile);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        EditorFragment.this.cancelledByUser = true;
                        EditorFragment.this.footerView2.setAlpha(1.0f);
                        EditorFragment.this.loadPreviewImage(image, fullSizeFile);
                    }

                }).setDuration(300).alpha(1.0f);
            } else {
                this.pageDivider.setAlpha(0.0f);
                ViewAnimations.crossFade(this.pageDivider, this.pageOverlay);
                this.loadPreviewImage(image, fullSizeFile);
            }
        } else {
            DialogUtils.showMessageRes(o(), R.string.gallery_image_select_error);
            this.dismissPanel();
        }
    }

    /**
     * A File is decoded off the main thread. A Bitmap is shown directly. Any other type is
     * ignored.
     */
    public void loadPreviewImage(final Object imageObj, final File fullSizeFile) {
        if (imageObj == null) {
            return;
        }
        hideToolbar();

        if (imageObj instanceof File) {
            final File previewFile = (File) imageObj;
            new AsyncTask<File, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(File... params) {
                    Bitmap bitmap;
                    try {
                        // The decode is bounded to the available width at a 4:3 ratio. RGB_565
                        // uses 2 bytes per pixel and no alpha. For example, 1080×1440 needs about
                        // 3.1 MB instead of 6.2 MB.
                        ViewUtils.Size previewSize = ViewUtils.getAlignedSizeUp(EditorFragment.this.availableWidth, 1.3333334f);
                        bitmap = BitmapUtils.decodeFileScaledWithConfig(o(), previewFile, previewSize.width, previewSize.height, Bitmap.Config.RGB_565);
                    } catch (Throwable e) {
                        ErrorLogger.log(e);
                        bitmap = null;
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    onBitmapReady(bitmap);
                }

                protected void onBitmapReady(Bitmap bitmap) {
                    EditorFragment.this.showPreviewBitmap(bitmap, fullSizeFile);
                }
            }.execute(new File[]{previewFile});
        } else if (imageObj instanceof Bitmap) {
            this.showPreviewBitmap((Bitmap) imageObj, fullSizeFile);
        }
    }

    /**
     * The crop is reset after the new bitmap is set. The loading indicator hides, and the button
     * re-enables, only when the 600 ms fade (after a 200 ms delay) ends.
     */
    private void showPreviewBitmap(Bitmap bitmap, File fullSizeFile) {
        try {
            if (bitmap != null) {
                this.cropView.setFullSizeFile(fullSizeFile);
                this.cropView.setImageBitmap(bitmap);
                this.cropView.resetCrop();

                this.cropView.animate().setStartDelay(200).setDuration(600).alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                EditorFragment.this.loadingIndicator.setVisibility(View.GONE);
                                EditorFragment.this.rightButton.setEnabled(true);

                            }
                        });
            } else {
                DialogUtils.showMessageRes(o(), R.string.gallery_image_select_error);
                this.dismissPanel();
            }
        } catch (Exception e) {
            DialogUtils.showMessageRes(o(), R.string.gallery_image_select_error);
            this.dismissPanel();
        }
    }

    private CollectionItemsAdapter getCollectionAdapter() {
        if (this.adapter == null) {
            this.adapter = new CollectionItemsAdapter(recyclerView, this.craftJson, this.knownIds, localizer);
            this.adapter.setOnCreateFolderClickListener(new CollectionPlaceholderViewHolder.OnTileClickListener() {
                @Override
                public void OnItemClick() {
                    if (EditorFragment.this.autoSave) {
                        EditorFragment.this.showTitleEditor(EditorFragment.this.autoSave);
                    } else {
                        DialogUtils.showMessageRes(EditorFragment.this.m(), R.string.working_offline_title);
                    }
                }
            });
            this.adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(JSONObject item, int pos, RecyclerView.y holder) {
                    EditorFragment.this.toggleItem(item, pos);
                }
            });
        }
        return this.adapter;
    }

    private void setupCollectionViews() {
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recycler_view_collections);
        this.searchField.setHint(this.mediaTitle);
        this.applyButton.setOnClickListener(view -> {
            onCreateCollectionClick(view);
        });
    }

    /**
     * Without autoSave only the offline message is shown. An empty name creates the offline entry
     * but sends no request.
     */
    private void onCreateCollectionClick(View v) {
        if (!this.autoSave) {
            DialogUtils.showMessageRes(m(), R.string.working_offline_title);
            return;
        }
        String name = this.searchField.getText().toString();
        boolean offlineMode = this.autoSave;
        JSONObject offlineCollection = createOfflineItem(name, offlineMode);
        long offlineId = offlineCollection.optLong("offlineId");
        boolean isNameMissing = TextUtils.isEmpty(name);
        if (!isNameMissing) {
            Api.post("/api/secure/collection/folder/create.json", "type", Integer.valueOf(4), "name", name)
                    .execute(new HttpCallback() {
                        @Override
                        public void onRequest(ApiRequest request) {
                        }

                        @Override
                        public void onResponse(ApiResponse response) {
                            if (response.getBodyString() != null) {
                                Logger.log("Response: " + response.getBodyString());
                            }
                            // The position is looked up before the server fields are copied in.
                            // JSONObject compares by identity, so the same object is found, and it
                            // keeps its row.
                            int position = EditorFragment.this.getCollectionAdapter().getItems().indexOf(offlineCollection);
                            JSONObject server = response.getResult();
                            if (server != null) {
                                JsonResponseUtils.copyFields(server, offlineCollection);
                                // If the entry is not in the adapter, the whole list is refreshed.
                                if (position != -1) {
                                    EditorFragment.this.getCollectionAdapter().notifyItemChanged(position);
                                } else {
                                    EditorFragment.this.getCollectionAdapter().notifyDataSetChanged();
                                }
                                AnalyticsHelper.trackEventAsync("Personal Collection Created", new Object[]{"Collection Count",
                                        Integer.valueOf(CollectionCache.itemsByType.get(Integer.valueOf(4)).size()), "Collection ID", server.optString("id")});
                            }
                            // The offline id is removed here and again in onComplete. This way it
                            // is dropped whether or not a result arrives.
                            EditorFragment.this.knownIds.remove(offlineId);
                            // The new collection is toggled only when itemRootId is set and not
                            // -1.
                            if (!(EditorFragment.this.itemRootId == null || EditorFragment.this.itemRootId.longValue() == -1)) {
                                EditorFragment.this.toggleItem(offlineCollection, position);
                            }
                            EditorFragment.this.refreshPanels();

                            EditorFragment.this.scrollView.smoothScrollTo(0, EditorFragment.this.getViewOffset(EditorFragment.this.boardPicker));
                        }

                        @Override
                        public void onComplete(ApiResponse response) {
                            if (response.getError() != null && EditorFragment.this.o() != null) {
                                ToastUtils.showToast(EditorFragment.this.m(), response.getError());
                            }
                            EditorFragment.this.knownIds.remove(offlineId);
                        }
                    });
        }
    }

    /**
     * setPrimaryVisible is a no-op here, so the primary view of a material row keeps its
     * visibility.
     */
    class MaterialRow extends RowBase {
        View container;
        Long rowId;
        boolean expanded;

        MaterialRow(EditText input, View materialRow, Long rowId2, boolean expanded2, View expandedRow) {
            super();
            this.inputField = input;
            this.container = materialRow;
            this.rowId = rowId2;
            this.expanded = expanded2;
        }

        @Override
        public void setPrimaryVisible(boolean visible, boolean animateMask) {
        }
    }

    class RowBase {
        View primaryView;
        View secondaryView;
        View tertiaryView;
        EditText inputField;
        View bodyView;
        View actionView;

        private RowBase() {
        }

        public void setPrimaryVisible(boolean visible, boolean animateMask) {
            applyVisibility(this.primaryView, visible, animateMask);
        }

        public void setVisible2(boolean visible) {
            setPrimaryVisible2(visible, true);
        }

        public void setPrimaryVisible2(boolean visible, boolean animateMask) {
            applyVisibility(this.bodyView, visible, animateMask);
        }

        /**
         * Showing cancels any running animation and forces alpha to 1, so a fade-out in progress
         * cannot leave the view invisible. Hiding sets GONE at once. A null view is ignored.
         */
        public void applyVisibility(View primary, boolean visible, boolean animateMask) {
            if (primary != null) {
                if (visible) {
                    primary.animate().cancel();
                    primary.setAlpha(1.0f);
                    primary.setVisibility(View.VISIBLE);
                    return;
                }
                primary.setVisibility(View.GONE);
            }
        }
    }

    private class CharCountWatcher implements TextWatcher {
        TextView counterView;
        int maxLength;

        public CharCountWatcher(TextView tv, int maxLength) {
            this.counterView = tv;
            this.maxLength = maxLength;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Shows the count as, for example, "12 / 140". A null Editable shows "0 / max".
         */
        public void afterTextChanged(Editable s) {
            if (s != null) {
                this.counterView.setText(s.length() + " / " + this.maxLength);
            } else {
                this.counterView.setText("0 / " + this.maxLength);
            }
        }
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    /**
     * Drag shadow twice the size of the view. A drawable that is not a BitmapDrawable falls back
     * to a flat color.
     */
    private static class ImageDragShadow extends View.DragShadowBuilder {
        private Drawable shadowDrawable;
        private int shadowHeight;
        private int shadowWidth;

        public ImageDragShadow(CustomImageView view, int radius) {
            super(view);
            Drawable d = view.getDrawable();
            if (d == null || !(d instanceof BitmapDrawable)) {
                this.shadowDrawable = new ColorDrawable(-3355444);
                return;
            }
            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(view.getContext().getResources(), ((BitmapDrawable) d).getBitmap());
            roundDrawable.setCornerRadius((float) radius);
            this.shadowDrawable = roundDrawable;
        }

        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            // For a 100×80 view the shadow is 200×160, held at its centre (100, 80). The bounds
            // are set here, before onDrawShadow draws.
            this.shadowWidth = getView().getWidth() * 2;
            this.shadowHeight = getView().getHeight() * 2;
            this.shadowDrawable.setBounds(0, 0, this.shadowWidth, this.shadowHeight);
            outShadowSize.set(this.shadowWidth, this.shadowHeight);
            outShadowTouchPoint.set(this.shadowWidth / 2, this.shadowHeight / 2);
        }

        public void onDrawShadow(Canvas canvas) {
            this.shadowDrawable.draw(canvas);
        }
    }

    public interface MediaClickListener {
        void onMediaClick(CardView mediaPanel, CustomImageView row, MediaItem item, JSONObject jsonContent);
    }

    public interface ToolbarProvider {
        Stopwatch getToolbar();
    }

    private interface DismissListener {
        boolean onFinishDismiss();
    }

    public interface ActionListener {
        void onAction();
    }

    public interface RefreshListener {
        void onRefresh();
    }

}
