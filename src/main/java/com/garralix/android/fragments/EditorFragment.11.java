package com.garralix.android.fragments;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.jobqueue.DeleteMediaJob;
import com.garralix.android.jobqueue.SaveCraftJob;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popup.ItemPickerPopup;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements
		SensorEventListener, LifecycleListener, CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject>
{
    private int insetWidth, captureQuality, previewWidth2, coverHeight, cardWidth, animationDuration;
    private FrameLayout coverContainer;

    boolean isPublishing;
    Runnable pendingAction;
    private TextView addButtonLabel;
    private TextView coverLabel;
    private int cardMargin;
    private CustomCameraView cameraView;
    private ModalContainerView modalContainer;
    private ThumbnailPanel pendingMedia;

    Uri coverPhotoUri;
    File coverFile;
    boolean directCapture;

    boolean isBusy = false;

    private int headerHeight;

    boolean audioApplied;
    private RelativeLayout bottomBar;
    private SwitchCompat autoSaveSwitch;

    private TextView footerText;
    private Button addStepButton;
    Long itemId;

    BroadcastReceiver collectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    private boolean hasCover = true;
    private boolean cameraActive = false;

    private boolean isZooming = false;
    private TextView materialsText, ingredientCountText;
    /**
     * A LinkedHashSet keeps views in the order they were first marked and ignores repeats.
     */
    private Set<View> dirtyViews = new LinkedHashSet<>();

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissPreview();
        }
    };
    boolean autoSaveRunning = false;
    public boolean hasChanges = false;
    boolean busy;
    String titleHint = LocalizedStrings.getString(R.string.title);
    String headerTitle = LocalizedStrings.getString(R.string.header_materials);
    String stepsLabel = LocalizedStrings.getString(R.string.header_steps);

    float currentScale = -1.0f;
    int imageColumns = 1;
    /**
     * The pool has three threads.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    ViewUtils.Size fullSizeMetrics;
    AnimatorSet animatorSet;

    ViewUtils.Size insetSizeMetrics;
    int contentWidth;

    private static class ImageDragShadow extends View.DragShadowBuilder {

        private Drawable shadowDrawable;
        private int shadowWidth;
        private int shadowHeight;

        public ImageDragShadow(CustomImageView view, int opacity)
        {
            super(view);

            Drawable drawable = view.getDrawable();
            // Any drawable other than a BitmapDrawable, null included, falls back to a plain
            // light-gray shadow.
            if(drawable!=null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmap = (BitmapDrawable)drawable;
                RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(
                        view.getContext().getResources(), bitmap.getBitmap());
                bitmapDrawable.a(opacity);
                shadowDrawable = bitmapDrawable;
            }
            else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        /**
         * The shadow is twice the view's size and is held at its centre. For example, a 100x80
         * view gives a 200x160 shadow touched at (100, 80). Bounds are set here so onDrawShadow
         * fills the whole area.
         */
        @Override
        public void onProvideShadowMetrics (Point size, Point touch) {
            shadowWidth = getView().getWidth() * 2;
            shadowHeight = getView().getHeight() * 2;
            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);
            size.set(shadowWidth, shadowHeight);

            touch.set(shadowWidth/2, shadowHeight/2);

        }

        @Override
        public void onDrawShadow (Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }




    /**
     * Reports emptiness only at length 0 (true) and length exactly 1 (false). Any other length
     * makes no call, so going from empty straight to several characters (a paste, say) reports
     * nothing.
     */
    abstract class EmptyStateWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if(s==null) return;

            String text = s.toString();
            int len = text.length();
            if(len==0) {
                onEmptyChanged(true);
            }
            else if(len==1) {
                onEmptyChanged(false);
            }
        }

        public abstract void onEmptyChanged(boolean isEmpty);
    }

    /**
     * A tap opens the preview. Delete first closes the modal, then asks for confirmation. Only a
     * confirmed delete removes the card from the layout, from both panel lists and from the saved
     * draft.
     */
    private void setupMediaClick(
            final CardView card, final CustomImageView image, final LinearLayout container,
            final MediaItem item, final ThumbnailPanel panel)
    {
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View.OnClickListener deleteClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissModal(new Action() {
                            @Override
                            public void execute2() {
                                DialogUtils.showConfirmDialogRes(getHostContext(), R.string.delete_media_confirm_message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The listener is cleared first, so taps on the card while
                                        // it is being removed open nothing.
                                        image.setOnClickListener(null);

                                        queueUploadJob(item.json);
                                        container.removeView(card);

                                        panel.cardViews.remove(card);
                                        panel.itemViews.remove(card);
                                        saveDraftLocally(false);
                                        releaseLockIfIdle();

                                        panel.refreshVisibility();
                                        // The panel is expanded again once fewer than 3 cards
                                        // remain, unless it is collapsed.
                                        if(panel.cardViews.size() < 3 && !panel.isCollapsed) {
                                            panel.expand();
                                        }
                                    }
                                });
                            }
                        });
                    }
                };
                showMediaPreview(image, item, deleteClick);
            }
        });
    }

    class RowBase {

        View primaryView;
        View bodyView;
        EditText inputField;
        View tertiaryView;
        View secondaryView;
        View actionView;


        private RowBase()
        {

        }

        public void setPrimaryVisible(boolean visible, boolean animate)
        {
            applyVisibility(primaryView, visible, animate);
        }


        /**
         * This and setPrimaryVisible2 act on bodyView, not primaryView.
         */
        public void setVisible2(boolean visible)
        {
            setPrimaryVisible2(visible, true);
        }
        public void setPrimaryVisible2(boolean visible, boolean animate)
        {
            applyVisibility(bodyView, visible, animate);
        }

        /**
         * A null view is ignored. Showing cancels any running animation and resets alpha to 1, so
         * a half-faded view appears fully. Hiding is immediate in both cases.
         */
        public void applyVisibility(View view, boolean visible, boolean animate)
        {
            if(view==null) return;

            if(visible)
            {
                view.animate().cancel();
                view.setAlpha(1.0f);
                view.setVisibility(View.VISIBLE);
            }
            else {
                view.setVisibility(View.GONE);
            }
        }

    }



    private class ItemHolder {
        View view;
        JSONObject json;
    }

    class MediaItem {

        JSONObject json;
        String url;
        Uri uri;
        int progress;
        Long id;
        boolean isLibrary;
        boolean isVideo;

        MediaItem(JSONObject item) {
            bind(item);
        }

        /**
         * optLong and optInt give 0 for missing "id" and "p". uri is cleared, so a bound item is
         * backed by its JSON only.
         */
        public void bind(JSONObject item)
        {
            json = item;
            isLibrary = item.optBoolean("lib", false);
            id = item.optLong("id");
            url = item.optString("url");
            progress = item.optInt("p");
            isVideo = item.optBoolean("isVideo", false);
            uri = null;
        }

        /**
         * Items built from a Uri keep json null and every other field at its default until bind is
         * called.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }


    private class CharCountWatcher implements TextWatcher {

        int maxLength;
        TextView counterView;


        public CharCountWatcher(TextView counterView, int maxLength)
        {
            this.counterView = counterView;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        /**
         * Only shows the count, for example "12 / 140". Nothing here limits the length, and null
         * text shows 0.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String text;
            if(s!=null) {
                text = s.length() + " / " + maxLength;
            }
            else {
                text = "0 / " + maxLength;
            }
            counterView.setText(text);
        }
    }



    public interface MediaClickListener {
        void onMediaClick(CardView card, CustomImageView imageView, MediaItem item, JSONObject jsonItem);
    }

    private interface DismissListener {
        boolean onFinishDismiss();
    }

    public interface ActionListener {
        void onAction();
    }

    private interface Action {
        void execute2();
    }


    /**
     * The preview is reset before loading. Videos also load their layout from JSON. The
     * thumbnail's current drawable is passed along with the full preview size, and for video,
     * isVideo turns on looping playback.
     */
    public void showMediaPreview(CustomImageView image, EditorFragment.MediaItem item,
                                 View.OnClickListener listener)
    {
        modalContainer.resetPicturePreview();
        if(item.isVideo) {
            modalContainer.getImageView().loadJsonWithLayout(item.json, item.isVideo, false);
        }

        modalContainer.setPreviewImageWithSize(item.json, previewWidth2, coverHeight, image.getDrawable());
        showPreview(image, item.isVideo, listener);
    }

    public void showPreview(View sourceView, boolean showControls, View.OnClickListener deleteClick)
    {
        showCameraPreview(sourceView, null, showControls, deleteClick);
    }

    private void hideKeyboard()
    {
        InputMethodUtils.hideKeyboard(getHostActivity());
    }

    public void showCameraPreview(View sourceView, final Action callback,
                                  final boolean showControls,
                                  final View.OnClickListener deleteClick)
    {
        hideKeyboard();
        final ModalContainerView.PreviewListener previewListener = new ModalContainerView.PreviewListener() {
            @Override
            public void onPreviewHidden()
            {
                bottomBar.requestFocus();
                hideToolbar();
                cameraView.hideImage();
                modalContainer.setVisibility(View.VISIBLE);
            }

            // isZooming stays true until dismissModal's animation ends.
            @Override
            public void onPreviewAnimationEnd(CustomImageView image)
            {
                isZooming = true;
                if(callback !=null) {
                    callback.execute2();
                }
                if(showControls) {
                    image.setVideoLoop(showControls);
                    image.play();
                }
            }
        };
        modalContainer.showWithListeners(sourceView, null, previewListener,
                deleteClick, backClickListener);
    }


    public void dismissPreview()
    {
        dismissModal(null);
    }

    /**
     * The callback runs after the modal is gone but before the preview's video is released and
     * reset to an image.
     */
    public void dismissModal(final Action callback)
    {
        modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
            @Override
            public void onPreviewHidden() {}

            @Override
            public void onPreviewAnimationEnd(CustomImageView image)
            {
                modalContainer.setVisibility(View.GONE);
                isZooming = false;
                if(callback !=null) {
                    callback.execute2();
                }
                image.releaseVideo();
                image.resetToImage();

                scheduleHide();
                pendingMedia =null;
            }

        });
    }


    public void openCamera(View sourceView, final boolean showControls, boolean showBar,
                           final String title)
    {
        openCameraWithOptions(sourceView, showControls, showBar, title, false);
    }
    /**
     * Everything runs only after camera permissions are all granted. Below Lollipop the system
     * capture flow is used instead, and it asks for permission again.
     */
    public void openCameraWithOptions(final View sourceView, final boolean showControls, final boolean showBar,
                           final String title, final boolean multiCapture)
    {
        PermissionUtils.requestCameraPermissions(getHostActivity(), new FinishCallback() {
            @Override
            public void onFinish(Object result)
            {
                handleResult((PermissionUtils.PermissionResult) result);
            }

            public void handleResult(PermissionUtils.PermissionResult result)
            {
                final boolean success = result.isAllGranted();
                if(success)
                {
                   hideKeyboard();
                   if(AndroidVersions.hasLollipopFeatures())
                   {
                       restartIdleTimer();

                       cameraView.cameraOrientation2 = imageColumns;

                       if(isLargeScreen() && getBaseActivity2()!=null) {
                           getBaseActivity2().refreshLayout();
                       }

                       // The camera is put in cover mode only when the request came from the cover
                       // container.
                       cameraView.setCoverPhoto(sourceView.equals(coverContainer));

                       modalContainer.resetPicturePreview();
                       modalContainer.setGalleryHidden(multiCapture);

                       // success is always true inside this block, so multi-capture turns
                       // continuous capture on and single capture turns it off. The
                       // preview-and-save button shows only in single capture.
                       if(multiCapture) {
                           cameraView.setContinuousCapture(success);
                       }
                       else {
                           cameraView.setContinuousCapture(multiCapture);
                           modalContainer.refreshGallery();
                       }
                       cameraView.setShowPreviewAndSaveButton(!multiCapture && success);

                       // With directCapture set, the camera is configured but the preview is not
                       // shown.
                       if(!directCapture) {

                           modalContainer.showPreviewWithTitle(sourceView, cameraView, showBar,
                                   new ModalContainerView.PreviewListener() {
                               @Override
                               public void onPreviewHidden() {
                                   hideToolbar();
                                   bottomBar.requestFocus();
                                   cameraView.hideImage();
                                   cameraView.onPause();
                                   modalContainer.setVisibility(View.VISIBLE);
                               }
                               @Override
                               public void onPreviewAnimationEnd(CustomImageView image) {
                                   // The fragment may be detached by the time the animation ends,
                                   // so the window is reached only while attached.
                                   if (isAttached()) {
                                       Window window = getHostActivity().getWindow();
                                       if (window != null) {
                                           InputMethodUtils.hideKeyboard(window.getCurrentFocus());
                                       }
                                   }
                                   cameraView.setCapturePreview(true, showControls);
                                   cameraActive = true;
                               }
                           }, null, null, title);
                       }
                   }
                   else {
                       pickCoverPhoto(sourceView, showControls);
                   }
                }
            }
        });
    }

    public void pickCoverPhoto(final View sourceView, final boolean showControls)
    {
        PermissionUtils.requestCameraPermissions(getHostActivity(), new FinishCallback() {
            @Override
            public void onFinish(Object result)
            {
                handleResult((PermissionUtils.PermissionResult) result);
            }

            public void handleResult(PermissionUtils.PermissionResult result)
            {
                if(result.isAllGranted())
                {
                    if(coverPhotoUri ==null) {
                        if (AndroidVersions.atLeastNougat) {
                            coverFile = MediaFileUtils.getPrivateDir(getHostActivity(),
                                    MediaFileUtils.createTimestampedFileName("cover", "jpg"));
                            coverPhotoUri = MediaFileUtils.getProviderUri(
                                    getHostActivity(), coverFile);
                        } else {
                            coverPhotoUri = MediaFileUtils.createImageUri(getHostActivity());
                        }
                    }

                    // 1001 is the request code this capture is identified by.
                    IntentLauncher.captureImage(getSelf(), 1001, coverPhotoUri);
                }
            }
        });
    }

    public void closeModal2()
    {
        closeModalAnimated(false);
    }

    public void closeModalAnimated(boolean alreadyHidden)
    {
        closeModalWith(null, alreadyHidden);
    }

    public void closeModalWith(final ActionListener callback, final boolean alreadyHidden)
    {
        // hasChanges works as a re-entrancy guard here: a second close while one is running
        // returns at once. The camera path clears it when the hide animation ends, and the other
        // path clears it right away.
        if(hasChanges) return;
        hasChanges = true;

        runIfActive(() -> closeModalInternal(alreadyHidden, callback));
    }

    /**
     * If alreadyHidden is set, the camera is paused before the hide animation. While isBusy, the
     * modal stays visible and updateModalState is skipped.
     */
    private void closeModalInternal(boolean alreadyHidden, final ActionListener callback)
    {
        final boolean hasCamera = modalContainer.hasCameraView(cameraView);
        if(hasCamera)
        {
            if(alreadyHidden) {
                cameraView.onPause();
            }
            modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
                @Override
                public void onPreviewHidden() {}
                @Override
                public void onPreviewAnimationEnd(CustomImageView image)
                {
                    finishClose();
                }

                private void finishClose()
                {
                    if(!isBusy) {
                        modalContainer.setVisibility(View.GONE);
                    }

                    if(callback != null) {
                        callback.onAction();
                    }

                    cameraActive = false;
                    pendingMedia = null;

                    if(!isBusy) {
                        updateModalState();
                    }
                    hasChanges =false;
                }

            });

        }
        else {
            if(callback != null) {
                callback.onAction();
            }

            cameraActive = hasCamera;
            pendingMedia = null;

            if(!isBusy) {
                updateModalState();
            }
            // This branch runs only when hasCamera is false, so this line and cameraActive above
            // both reset to false.
            hasChanges = hasCamera;
        }
    }

    private void updateModalState()
    {
        scheduleHide();
    }

    /**
     * The inset size keeps room for the header spacing and the full size keeps none. Their heights
     * go into captureQuality and coverHeight.
     */
    private void computeInsets()
    {
        headerHeight = ResourceUtils.getDimenPx(R.dimen.spacing_inset);
        insetSizeMetrics = ViewUtils.getImageSizeWithPadding(getHostContext(),
                contentWidth, headerHeight);
        insetWidth = insetSizeMetrics.width;
        captureQuality = insetSizeMetrics.height;

        fullSizeMetrics = ViewUtils.getImageSizeWithPadding(getHostContext(),
                contentWidth, 0);
        previewWidth2 = fullSizeMetrics.width;
        coverHeight = fullSizeMetrics.height;
    }

    /**
     * Needs the host activity's display metrics, so it returns early when detached. Three cards
     * fit across the screen after the icon, the padding and five card margins. For example, a 1080
     * px screen with a 48 icon, 8 padding and a 16 margin gives 1080 - 56 - 80 = 944, and 944 / 3
     * rounds to 315.
     */
    private void computeGridSizes()
    {
        if(!isAttached()) return;

        float gridPadding = ResourceUtils.getDimenSize(R.dimen.spacing_inset_half);
        float iconSize = ResourceUtils.getDimenSize(R.dimen.direction_button_image_size);
        int screenWidth = ScreenUtils.getDisplayMetrics2(getHostActivity()).widthPixels;
        float splitWidth = (screenWidth - (iconSize + gridPadding)) - (5 * cardMargin);
        cardWidth = Math.round(splitWidth / 3.0f);

        ViewUtils.Size imageSize = ViewUtils.getAlignedSizeUp(cardWidth, 1.3333334f);
        // The aligned width replaces cardWidth, and the aligned height is stored in
        // animationDuration.
        cardWidth = imageSize.width;
        animationDuration = imageSize.height;
    }

    /**
     * Only the cover is checked here. The full checks are in validateCraft.
     */
    public boolean isPublishEnabled()
    {
        return hasCover ;
    }


    /**
     * Any failure while measuring is logged and treated as offset 0.
     */
    public int getViewOffset(View view)
    {
        try {
            return ViewUtils.getAbsoluteTop(view) - getHeaderView().getHeight() + view.getHeight();

        } catch(Exception ex) {
            ErrorLogger.logError(ex);
            return 0;
        }
    }


    /**
     * For example, a top of 1200 px at density 2 gives 1200 - 160 - height. With adjust off, the
     * 80 dp is not subtracted.
     */
    public int computeScrollY(View view, boolean adjust)
    {
        int scrollY = ViewUtils.getAbsoluteTop(view);
        if(adjust) {
            scrollY -= ScreenUtils.dpToPx(getHostContext(), 80);
        }
        return scrollY - view.getHeight();
    }


    /**
     * The view's original background is saved in its tag only the first time, so later highlights
     * do not overwrite it. A null view still schedules a save.
     */
    private void addDirtyView(View view)
    {
        if(view!=null) {
            if(view.getTag()==null) {
                view.setTag(view.getBackground());
            }
            dirtyViews.add(view);
        }
        scheduleSave();
    }

    private void notifyDirtyViews()
    {
        // Highlights appear only while a network is connected and the auto-save switch is off.
        // dirtyViews is not cleared here, so later calls highlight the same views again.
        if(NetworkUtils.hasConnectedNetwork(getHostContext()) && !autoSaveSwitch.isChecked()) {
            if (dirtyViews.size() > 0)
            {
                for (final View view : dirtyViews) {
                    if(!getHostActivity().isFinishing()) {
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animateHighlight(view);
                            }
                        });
                    }
                }
            }
        }
    }

    private void scheduleSave()
    {
        saveDelayed(false);
    }
    private void saveDelayed(boolean checkChanges)
    {
        scheduleAutoSave(getHostActivity(), true, checkChanges);
    }

    /**
     * Debounced save: every call cancels the pending timer and starts a new one, so edits coming
     * in quick succession save once, 6000 ms after the last one. While publishing, the draft is
     * saved at once with no timer.
     */
    private void scheduleAutoSave(
            final Activity activity, final boolean showErrors, final boolean immediate)
    {
        if(isPublishing) {
            saveDraftLocally(showErrors);
            return;
        }
        if(pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread. The UI work is posted through the activity
                // captured at scheduling time. With no host activity, the save runs directly on
                // the timer thread.
                pollTimer = null;
                if(getHostActivity()==null) {
                    saveDraftLocally(showErrors);
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDirtyViews();
                        saveDraftLocally(showErrors);
                        updateCompletion();
                    }
                });
            }
        }, immediate ? 0L : 6000L);
    }

    /**
     * A DeleteMediaJob is queued only for items with a positive id. Items never given an id are
     * removed locally only, and a missing id counts as -1.
     */
    private void queueUploadJob(final JSONObject item)
    {
        try {
            long id = item.optLong("id", -1L);
            if(id > 0) {
                CraftApplication.requireInstance().getJobManager().addJob(new DeleteMediaJob(item));
            }

        }catch(Exception ex) {
            ErrorLogger.logError(ex);
        }
    }


    private void onSaved(JSONObject result, File file, boolean showErrors)
    {
        saveDraftLocally(false);
    }

    /**
     * For example, offlineId 42 gives "craft_item_42".
     */
    private String getCraftItemKey()
    {
        return "craft_item_" + offlineId;
    }

    /**
     * Does nothing unless offlineId is positive. The will-first-save broadcast goes out once per
     * open section for an item with no server id; isSectionOpen keeps it from repeating. The
     * broadcast state is 4 while busy and 0 otherwise.
     */
    private void saveDraftLocally(boolean showErrors)
    {
        if(offlineId >0) {
            if(itemId == null && !isSectionOpen)
            {
                int busyState = isBusy ? 4 : 0;
                BroadcastManagerHelper.triggerItemWillFirstSave(getHostContext(), offlineId, busyState);
                isSectionOpen =true;

            }
            setSaving(true);
            ioExecutor.execute(new Runnable() {
                @Override
                public void run()
                {
                    saveCraftInBackground();
                }
            });
        }
    }

    /**
     * Runs on ioExecutor, off the UI thread. Each step logs its own failure, so a failed tooltip
     * or broadcast still lets the offline copy and the SaveCraftJob go through.
     */
    private void saveCraftInBackground()
    {
        try {

            try {
                craftJson.put("newCraft", false);

            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }

            JSONObject craftData = getCraftData();
            try {
                long id = craftData.optLong("id", -1L);
                // A missing id defaults to -1, so drafts never given a server id also get the
                // tooltip: "photoReport" while busy, "draft" otherwise.
                if(id <= 0) {
                    if(isBusy) {
                        BroadcastManagerHelper.triggerShowDraftTooltip(
                                getAppContext(), "photoReport");
                    }
                    else {
                        BroadcastManagerHelper.triggerShowDraftTooltip(
                                getAppContext(), "draft");
                    }
                }
            }
            catch(Exception ex) {
                ErrorLogger.logError(ex);
            }

            if(getParentHost()!=null && getParentHost() instanceof CraftItemTabFragment) {
                ((CraftItemTabFragment)getParentHost()).setCraftItem(craftData);
            }

            SessionManager.getInstance().putOfflineItem(craftData);

            try {
                BroadcastManagerHelper.triggerItemUpdate(getAppContext(), craftData, offlineId);
            }
            catch(Throwable ex) {
                ErrorLogger.logError(ex);
            }

            CraftApplication.requireInstance().getJobManager().addJob(
                    new SaveCraftJob(craftData, getCraftItemKey(), autoSaveSwitch.isChecked()));
        }
        catch(Exception ex) {
            ErrorLogger.logError(ex);
        }
    }



    /**
     * Collects every missing part into one message. It scrolls only to the first one, checked in a
     * fixed order: cover, title, materials, steps.
     */
    private boolean validateCraft()
    {
        checkIconList.clear();
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(completeHint + "\n");

        boolean result = true;
        IconTextView firstInvalidField = null;
        if(coverJson ==null) {
            firstInvalidField = coverCheckIcon;
            errorMessage.append("\n- "+coverPhotoLabel);
            result = false;
        }
        if(TextUtils.isEmpty(titleField.getText())){
            if(firstInvalidField==null) {
                firstInvalidField = rotateIcon;
            }
            errorMessage.append("\n- "+titleHint);
            result = false;
        }
        if(!hasFilledRows(materialRows)) {
            if(firstInvalidField==null) {
                firstInvalidField = addIngredientButton;
            }
            errorMessage.append("\n- "+headerTitle);
            result = false;
        }
        if(!hasFilledRows(directionEditors)) {
            if(firstInvalidField==null) {
                firstInvalidField = directionCheckIcon;
            }
            errorMessage.append("\n- "+stepsLabel);
            result = false;
        }

        if(firstInvalidField!=null)
        {
            int scrollY = -1;
            // Cover scrolls to the top, title scrolls just past the cover (coverHeight) and takes
            // focus, and materials and steps scroll to the page footer and page header.
            if(firstInvalidField.equals(coverCheckIcon)) {
                scrollY = 0;
            }
            else if (firstInvalidField.equals(rotateIcon)) {
                scrollY = coverHeight;
                titleField.requestFocus();
            }
            else if(firstInvalidField.equals(addIngredientButton)) {
                scrollY = computeScrollY(pageFooter, true);
            }
            else if(firstInvalidField.equals(directionCheckIcon)) {
                scrollY = computeScrollY(pageHeader, true);
            }
            else {
                scrollY = computeScrollY(firstInvalidField, true);
            }
            if(scrollY!=-1) {
                scrollView.smoothScrollTo(0, scrollY);
            }
        }
        if(!result)
        {
            InputMethodUtils.hideKeyboard(rootView);
            final Animation shakeAnimation = AnimationUtils.loadAnimation(getHostContext(), R.anim.shake);
            shakeAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {}
            });
            // Drops every pending callback and message on mainHandler2 before the dialog is shown.
            mainHandler2.removeCallbacksAndMessages(null);

            // The dialog is shown only while the host activity exists and is not finishing. The
            // error message is still built either way.
            if(getHostActivity()!=null && !getHostActivity().isFinishing())
            {
                DialogUtils.showDialogWithHelp(getHostContext(), errorMessage.toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ForumThreadCommentsListActivity.startDefault(getHostActivity(), null);
                    }
                });
            }
        }
        return result;
    }

    private void confirmPublish()
    {
        if(!validateCraft()) {
            return;
        }
        EditorFragment self = this;

        DialogUtils.showConfirmDialogRes(getHostActivity(), R.string.publish_confirmation_message,
                (dialog, which) -> self.onPublishConfirmed(dialog, which));
    }


    private void onPublishConfirmed(DialogInterface dialog, int which)
    {
        // The pending collection is attached only when hasPendingIds is false, so
        // createOfflineItem always receives false here.
        boolean hasId = hasPendingIds();
        if(!hasId)
        {
            try {
                JSONObject collectionItem = createOfflineItem(mediaTitle, hasId);
                craftJson.put("pendingCollectionToSave", collectionItem);
            }
            catch(Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        try {
            // The flag is toggled, not set, so confirming twice in a row turns pendingPublish back
            // off.
            boolean value = craftJson.optBoolean("pendingPublish", false);
            craftJson.put("pendingPublish", !value);

            bindPublishState(craftJson);
            scheduleSave();
            showPublishMessage();

        }catch(Exception ex) {
            ErrorLogger.logError(ex);
        }
    }


    public JSONObject getCraftData()
    {
        return fillJson(craftJson);
    }

}
