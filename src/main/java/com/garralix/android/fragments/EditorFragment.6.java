package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;
import com.garralix.android.R;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popup.ItemPickerPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener,
        LifecycleListener, CustomCameraView.OrientationProvider,
        ItemPickerPopup.ItemCallback<JSONObject> {

    public interface MediaClickListener {
        void onMediaClick(CardView cardView, CustomImageView imageView, MediaItem mediaItem, JSONObject json);
    }

    class MediaItem {

        String url;
        JSONObject json;
        boolean isLibrary;
        Uri uri;

        boolean isVideo;
        Long id;
        int progress;

        MediaItem(JSONObject json) {
            bind(json);
        }

        MediaItem(Uri uri) {
            this.uri = uri;
        }

        /**
         * Rebinding clears uri, so a bound item is described by its JSON alone. A missing "id"
         * becomes 0.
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
    }

    private class ViewEntry {
        View view;
        JSONObject json;
    }

    abstract class EmptyStateWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Fires only on transitions. Length 0 reports empty, and length exactly 1 reports
         * non-empty. Pasting two or more characters into an empty field does not trigger it.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                String message = s.toString();

                if (message.length() == 0) {
                    onEmptyChanged(true);
                } else if (message.length() == 1) {
                    onEmptyChanged(false);
                }
            }
        }

        public abstract void onEmptyChanged(boolean empty);
    }

    private class CharCountWatcher implements TextWatcher {
        TextView counter;
        int maxLength;

        public CharCountWatcher(TextView view, int maxLength) {
            counter = view;
            this.maxLength = maxLength;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Shows the UTF-16 length against the limit, e.g. 12 typed chars with maxLength 140 gives
         * "12 / 140".
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                counter.setText((s.length()) + " / " + maxLength);
            } else {
                counter.setText("0 / " + maxLength);
            }
        }
    }

    // Drag shadow drawn at twice the size of the dragged view
    private static class ScaledShadowBuilder extends View.DragShadowBuilder {
        private int width;
        private int height;
        private Drawable shadow;

        public ScaledShadowBuilder(CustomImageView view, int value) {
            super(view);
            Drawable drawable = view.getDrawable();
            // Only bitmap drawables can be rounded. Anything else, or no drawable, falls back to a
            // flat colour.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(view.getContext()
                        .getResources(), ((BitmapDrawable) drawable).getBitmap());
                rounded.a(value);
                shadow = rounded;
            } else {
                shadow = new ColorDrawable(-3355444);
            }
        }

        /**
         * Example: a 100x80 view gives a 200x160 shadow held at its centre (100, 80). Bounds must
         * be set here, before onDrawShadow runs.
         */
        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            width = getView().getWidth() * 2;
            height = getView().getHeight() * 2;
            shadow.setBounds(0, 0, width, height);
            outShadowSize.set(width, height);
            outShadowTouchPoint.set(width / 2, height / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }
    }

    private interface DismissListener {
        boolean onFinishDismiss();
    }

    public interface ChangeListener {
        void onChanged();
    }

    public interface StopwatchProvider {
        Stopwatch getStopwatch();
    }

    public interface ActionListener {
        void onAction();
    }

    public long offlineId = -1L;

    private boolean autoSave = true;
    private boolean coverEnabled = true;
    private View anchorView = null;
    JSONObject experienceJson = null;
    JSONObject craftJson;
    JSONObject coverJson;
    private long aiiValue = 1L;
    private boolean hasCover = true;
    private boolean isPublished = false;
    private boolean isStaffPick;
    private boolean isApproved;
    private boolean isEditingTitle = false;
    private boolean isDismissing = false;
    private boolean coverFromCamera = false;
    private Set<Long> knownIds = new HashSet<>();

    Handler mainHandler3 = new Handler(Looper.getMainLooper());
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            setSaving(false);
        }
    };
    int savingCount = 0;
    List<JSONObject> pendingItems = new ArrayList<>();
    Object lock = new Object();
    int pendingCount = 0;
    Handler handler = new Handler();
    public boolean ready = false;

    private int iceColor;
    private int coreColor;
    private int accentColor;
    private View rootView;
    private LayoutInflater inflater;
    private int coverHeight;
    private boolean captureEnabled;
    private boolean isCropping;
    private ThumbnailPanel pendingMedia;
    private FrameLayout coverContainer;
    private CustomCameraView cameraView;
    private FrameLayout coverPreviewContainer;
    private IconTextView rotateIcon;
    private IconTextView collectionsCheckIcon;
    private EditText titleField;
    private EditText captionEdit;
    private EditText bodyField;
    private SwitchCompat autoSaveSwitch;
    private Button deleteButton;

    private JSONObject languagesJson;

    private LocaleInfo localizer;

    private String verticalName;

    private View coverPlaceholder;

    List<EditTextBinding> bindings = new ArrayList<>();
    LocaleInfo language;
    private CustomImageView coverImage2;
    private TextView descriptionLabel;

    private View footerButtons;

    private TextView progressLabel;
    private View bottomBar2;
    private ModalContainerView modalContainer;
    private RecyclerView recyclerView;
    private EditText searchField;
    private View boardPickerContainer;

    String mediaSubtitle;
    private String prefillTitle;
    Long itemId;
    Long itemRootId;

    AnimatorSet coverAnimator;
    AlertDialog actionMode;

    Timer syncTimer;
    Long coverMediaId;
    Uri coverPhotoUri;
    private View footerView;
    View headerView;

    Runnable pendingAction;
    private View cameraRoot;

    File coverFile;
    float scaleFactor;
    ViewUtils.Size insetSizeMetrics;

    Long lastUpdated;

    public void showTitleEditor(boolean setTitle) {
        // The tap-to-close listener is removed during the show animation and reattached when it
        // ends. A tap mid-animation therefore cannot start hiding.
        boardPickerContainer.setOnClickListener(null);
        footerButtons.setTranslationY(300);
        ViewAnimations.show(boardPickerContainer, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                boardPickerContainer.setOnClickListener(view -> hideTitleEditor());
            }
        });
        // Cancels any running footer animation first, so the slide back from 300 px starts from a
        // known state.
        footerButtons.animate().cancel();
        footerButtons.animate().setStartDelay(400).setInterpolator(new DecelerateInterpolator()).setDuration(200).translationY(0);
        searchField.requestFocus();

        // With setTitle true, prefillTitle must be non-null because its length is read.
        if (setTitle) {
            searchField.setText(prefillTitle);
            searchField.setSelection(prefillTitle.length());
            searchField.selectAll();
        } else {
            searchField.setText("");
        }
        InputMethodUtils.showKeyboard(m(), searchField);
        isEditingTitle = true;
        if (t() != null && t() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment) t()).hideCollectionsMask();
        }

        resetChild();
        maybeStopPreview();
    }

    public void hideTitleEditor() {
        searchField.clearFocus();
        InputMethodUtils.hideKeyboard(searchField);

        ViewAnimations.fadeOut(boardPickerContainer);
        isEditingTitle = false;
        if (t() != null && t() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment) t()).showCollectionsMask();
        }
        resetChild();
    }

    /**
     * The id and offlineId share one negative value, which keeps them apart from server ids
     * (bindItem only treats ids > 0 as remote). Two calls in the same millisecond get the same id.
     */
    private JSONObject createOfflineItem(String title, boolean withView) {
        JSONObject mediaItem = new JSONObject();

        // Offline items get a negative, time-based id
        long startedAt = -System.currentTimeMillis();
        try {
            mediaItem.put("id", startedAt);
            mediaItem.put("offlineId", startedAt);
            // Same folder type that bindItem counts through CollectionCache to tint the
            // collections icon.
            mediaItem.put("folderType", 4);
            mediaItem.put("name", title);
            mediaItem.put("craftItemRootIds", new JSONArray());

            if (withView) {
                if (itemRootId != null && itemRootId > 0) {
                    // Cached under the root only when the item has a real root id.
                    CollectionCache.addItem(itemRootId, mediaItem, coverJson);
                }

                // hasPendingIds stays true while any such id is recorded.
                knownIds.add(startedAt);

                getCollectionAdapter().addItem(mediaItem);
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.d(0);
                    }
                }, 300);

                ViewAnimations.fadeOut(boardPickerContainer);

                if (t() != null && t() instanceof CraftItemTabFragment) {
                    ((CraftItemTabFragment) t()).showCollectionsMask();
                }

                InputMethodUtils.hideKeyboard(searchField);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return mediaItem;
    }


    private boolean hasPendingIds() {
        return knownIds.size() > 0;
    }

    private void bindPublishState(JSONObject craftItem) {
        isPublished = craftItem.optLong("published") > 0;

        // With "pendingPublish" missing, the default is isPublished, which is false in this
        // branch, so the item is not treated as pending. A pending item shows "publishing" with
        // the button disabled.
        if (!isPublished && craftItem.optBoolean("pendingPublish", isPublished)) {
            deleteButton.setText(LocalizedStrings.getLocalizedString(localizer, R.string.publishing));
            deleteButton.setEnabled(false);
            deleteButton.setBackgroundResource(R.drawable.button_published);
        } else {
            setPublishedState(isPublished);
        }
    }

    private void setPublishedState(boolean value) {
        // The button is disabled once published, so the item cannot be published twice.
        deleteButton.setEnabled(!value);

        if (value) {
            deleteButton.setText(LocalizedStrings.getLocalizedString(localizer, R.string.published));
            deleteButton.setTextColor(ResourceUtils.getColor(R.color.core_ice));
            deleteButton.setBackgroundResource(R.drawable.button_published);
        } else {
            deleteButton.setText(LocalizedStrings.getLocalizedString(localizer, R.string.publish));
            deleteButton.setTextColor(Color.WHITE);
            deleteButton.setBackgroundResource(R.drawable.button_core_green);
        }
    }

    private void setCoverLayout(boolean isDragging) {
        // Full coverHeight while dragging. Otherwise the cover collapses to a fixed 120 dp.
        FrameLayout.LayoutParams params = isDragging ? new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, coverHeight) :
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                ScreenUtils.dpToPx(m(), 120));
        coverContainer.setLayoutParams(params);
    }

    private void refreshModalPreview() {
        if (modalContainer != null) {
            modalContainer.setupModalCameraPreview(insetSizeMetrics);
        }
    }

    public void enableCoverEditing() {
        coverEnabled = true;
        checkCoverPermission(true);
    }

    public void checkCoverPermission(boolean lookForPhoto) {
        PermissionUtils.requestCameraPermissions(o(), new FinishCallback() {
            @Override
            public void onFinish(Object obj) {
                onPermissionResult((PermissionUtils.PermissionResult) obj);
            }

            public void onPermissionResult(PermissionUtils.PermissionResult permissions) {
                if (permissions.isAllGranted()) {
                    startCoverCapture(lookForPhoto);
                }
            }
        });
    }

    public void startCoverCapture(boolean lookForPhoto) {
        // Newer devices use the in-app camera, but only once cameraView exists; otherwise nothing
        // happens. Older devices use the system camera intent.
        boolean canShowModal = AndroidVersions.hasLollipopFeatures();
        if (canShowModal) {
            if (cameraView != null) {
                InputMethodUtils.hideKeyboard(coverPreviewContainer);

                // Cover editing stays off while the camera is open.
                coverEnabled = false;
                coverContainer.setTag("editorCoverContainer");
                anchorView = coverContainer;

                cameraView.setCustomCameraViewListener(cameraCallback);
                cameraView.setVideoCaptureListener(null);

                openCamera(coverContainer, canShowModal, canShowModal,
                    LocalizedStrings.getString(R.string.cover_photo));
            }
        } else {
            pickCoverImage();
        }
    }

    public void pickCoverImage() {
        PermissionUtils.requestCameraPermissions(o(), new FinishCallback() {
            @Override
            public void onFinish(Object obj) {
                onPermissionResult((PermissionUtils.PermissionResult) obj);
            }

            public void onPermissionResult(PermissionUtils.PermissionResult permissions) {
                boolean lookForPhoto = permissions.isAllGranted();
                if (lookForPhoto) {
                    pendingMedia = null;
                    hasCover = false;
                    coverFromCamera = lookForPhoto;

                    // The target URI is created once and reused on later captures.
                    if (coverPhotoUri == null) {
                        if (AndroidVersions.nougatOrLater) {
                            coverFile = MediaFileUtils.getPrivateDir(o(),
                                    MediaFileUtils.createTimestampedFileName("cover", "jpg"));
                            coverPhotoUri = MediaFileUtils.getProviderUri(o(), coverFile);
                        } else {
                            coverPhotoUri = MediaFileUtils.createImageUri(o());
                        }
                    }
                    // The result comes back under request code 1001. If permission is denied,
                    // nothing is launched.
                    IntentLauncher.captureImage(getSelf(), 1001, coverPhotoUri);
                }
            }
        });
    }

    public void hideCover() {
        closeModalAnimated(false);
    }

    /**
     * Reference count of saves in flight. Each true adds one and each false removes one. Example:
     * true, true, false leaves 1, so the label still shows "saving".
     */
    public void setSaving(boolean saving) {
        savingCount += (saving ? 1 : -1);
        if (savingCount <= 0) {
            // Clamped at zero, because bindItem calls setSaving(false) on every bind, even with
            // nothing saving.
            savingCount = 0;
            cancelSyncTimer();
            if (rootView != null) {
                // Polling is paused while saving and resumes 5 s after the count reaches zero.
                rootView.postDelayed(() -> scheduleSync(), 5000);
            }
        } else {
            cancelSyncTimer();
            // With auto-save on, the pending save is released after a short delay
            if (autoSaveSwitch.isChecked() || !autoSave) {
                // Removing before posting keeps at most one delayed refreshTask pending. Repeated
                // calls within 400 ms therefore yield a single decrement.
                mainHandler3.removeCallbacks(refreshTask);
                mainHandler3.postDelayed(refreshTask, 400);
            }
        }
        isDismissing = savingCount > 0;
        if (progressLabel != null) {
            // The save label is disabled while saving. When idle it reads "save" for published
            // items and "save draft" otherwise.
            progressLabel.setEnabled(!isDismissing);
            if (isDismissing) {
                progressLabel.setTextColor(iceColor);
                progressLabel.setText(LocalizedStrings.getLocalizedString(localizer, R.string.saving));
            } else {
                progressLabel.setTextColor(coreColor);
                if (isPublished) {
                    progressLabel.setText(LocalizedStrings.getLocalizedString(localizer, R.string.save));
                } else {
                    progressLabel.setText(LocalizedStrings.getLocalizedString(localizer, R.string.save_draft));
                }
            }
        }
    }

    public void onItemUpdated(JSONObject mediaItem) {
        bindItem(craftJson, false);
    }

    public void bindItem(final JSONObject craftItem, boolean animate) {
        // offlineId is overwritten only when the JSON carries one. Likewise itemId only when "id"
        // is present.
        long offlineId = craftItem.optLong("offlineId", -1);
        if (offlineId != -1) {
            this.offlineId = offlineId;
        }

        isApproved = craftJson.optLong("approved", 0) > 0;
        isStaffPick = craftJson.optLong("lastStaffPick", 0) > 0;

        mediaSubtitle = craftItem.optString("translatedFrom");

        itemRootId = craftItem.optLong("rootId");
        // A rootId of 0 (also the default when missing) means no root. It hides the header and
        // skips the collection lookup.
        if (itemRootId == 0) {
            itemRootId = null;
        }

        if (itemRootId == null) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
        }

        bindPublishState(craftItem);

        setSaving(false);
        JSONObject experienceJson = craftItem.optJSONObject("experience");
        this.experienceJson = experienceJson;
        long id = craftItem.optLong("id", -1);
        if (id > -1) {
            this.itemId = id;
        }

        // The vertical is replaced only by a non-empty value, so an item without one keeps the
        // previous vertical.
        if (craftItem.optString("vertical", null) != null &&
                craftItem.optString("vertical").length() > 0) {
            this.verticalName = craftItem.optString("vertical");
        }

        String title = craftItem.optString("title");
        this.titleField.setText(title);
        if (!TextUtils.isEmpty(title)) {
            rotateIcon.setTextColor(accentColor);
        }
        String bodyText = craftItem.optString("subtitle");
        this.bodyField.setText(bodyText);

        String captionText = craftItem.optString("description");
        this.captionEdit.setText(captionText);

        languagesJson = craftItem.optJSONObject("languages");

        String language = craftItem.optString("languageTag");
        if (language != null) {
            LocaleInfo info = LocaleInfo.forLanguageTag(language);
            // language is replaced only when the tag changes. updateExperience relies on it being
            // set here.
            if (this.language == null) {
                this.language = info;
            } else if (!language.equals(this.language.getLanguageTag())) {
                this.language = info;
            }
            localizer = this.language;
            setLanguage(localizer);
        }

        JSONObject coverMedia = craftItem.optJSONObject("coverMedia");
        if (coverMedia != null) {
            coverMediaId = coverMedia.optLong("id");
            // Gives the cover an offlineId from the current time when the server sent none.
            JsonResponseUtils.putLongIfMissing(coverMedia, "offlineId", System.currentTimeMillis());
            coverImage2.setVisibility(View.VISIBLE);
            coverPlaceholder.setVisibility(View.GONE);

            setCurrentItem(coverMedia);
        }

        // "aii" defaults to 1 when missing.
        aiiValue = craftItem.optLong("aii", 1);

        JSONObject verticalDetails = craftItem.optJSONObject("verticalDetail");
        if (verticalDetails != null) {
            JSONObject ingredientGroups = verticalDetails.optJSONObject("ingredientGroups");
            JSONArray ingredientGroupsList = null;
            if (ingredientGroups != null) {
                ingredientGroupsList = ingredientGroups.optJSONArray("list");
            }
            if (ingredientGroupsList != null) {
                for (int i = 0, len = ingredientGroupsList.length(); i < len; i++) {
                    JSONObject materialGroup = ingredientGroupsList.optJSONObject(i);
                    if (materialGroup != null) {
                        addMaterialsFromJson(materialGroup);
                    }
                }
            }

            JSONObject directionGroups = verticalDetails.optJSONObject("directionGroups");
            JSONArray directionGroupsList = null;
            if (directionGroups != null) {
                directionGroupsList = directionGroups.optJSONArray("list");
            }
            if (directionGroupsList != null) {
                for (int i = 0, len = directionGroupsList.length(); i < len; i++) {
                    JSONObject directionGroup = directionGroupsList.optJSONObject(i);
                    if (directionGroup != null) {
                        addDirectionsFromJson(directionGroup);
                    }
                }
            }
        }

        if (itemRootId != null) {
            if (CollectionCache.countItemsOfType(itemRootId.longValue(), 4) > 0) {
                collectionsCheckIcon.setTextColor(accentColor);
            }
        }

        reloadPersonalFolders(false);

        updateExperience();
        loadAutomations();

        // A missing "lastUpdated" becomes 0, and syncItem then keeps deferring instead of polling.
        lastUpdated = craftItem.optLong("lastUpdated", 0);

        // Only server items (id > 0) are synced.
        if (itemId != null && itemId > 0) {
            syncItem();
        }
    }

    private void cancelSyncTimer() {
        if (syncTimer != null) {
            syncTimer.cancel();
            // Nulling the field matters because scheduleSync refuses to start a timer while
            // syncTimer is non-null.
            syncTimer = null;
        }
    }

    final void scheduleSync() {
        if (!active) {
            return;
        }
        if (rootView != null) {
            rootView.removeCallbacks(() -> scheduleSync());
        }
        // At most one timer exists at a time. No new one is started while a timer is pending or
        // the sync dialog is showing.
        if (isActivityTransparent() || advancedShown || syncTimer != null) {
            return;
        }
        if (itemId != null && itemId > 0) {
            syncTimer = new Timer();
            // The task runs on the Timer's own background thread, 5000 ms after scheduling, not on
            // the main thread.
            syncTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollTimer = null;
                    syncItem();
                }
            }, 5000);
        }
    }

    // Asks the server whether the item changed since it was loaded and offers to reload it
    private void syncItem() {
        // Polling runs on a latch. advancedShown is set before the background request and cleared
        // on every way out: error, non-200 status, no change, ignore, dismiss, cancel, reload
        // result or exception. scheduleSync is then called again. Any new exit path must do both,
        // or polling stops for good.
        try {
            if (!active) {
                return;
            }

            if (advancedShown || itemId == null || itemId <= 0) {
                return;
            }

            boolean hasLocalChanges = SessionManager.getInstance().hasItemByRemoteId(itemId.longValue());
            // Defers this round while a save is in flight (isDismissing mirrors savingCount > 0),
            // when no server timestamp is known, or when the session still holds unsent changes
            // for this item. Comparing then would report the user's own edits as a remote change.
            if (isDismissing || lastUpdated == null || lastUpdated <= 0 || hasLocalChanges) {
                scheduleSync();
                return;
            }
            // active was checked true above, so this always sets the latch.
            advancedShown = active;
            cancelSyncTimer();

            // An ExecutorService rejects tasks once shut down, so the method returns before
            // submitting.
            if (decodeExecutor.isShutdown()) {
                return;
            }

            // The sync request runs on decodeExecutor, off the main thread. The dialog is posted
            // back through runIfActive.
            decodeExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ApiResponse remoteUpdatedTask = Api.getUncached(
                            "/api/item/sync.json",
                            "itemId", itemId,
                            "lastUpdated", lastUpdated).execute();
                        if (remoteUpdatedTask.getError() != null) {
                            advancedShown = false;
                            scheduleSync();
                            return;
                        }
                        if (remoteUpdatedTask.statusCode != 200) {
                            advancedShown = false;
                            scheduleSync();
                            return;
                        }
                        long remoteLastUpdated = remoteUpdatedTask.getResult().optLong("diff", 0);
                        // Only a newer "diff" than the last recorded save prompts the user.
                        // Otherwise the value is stored as lastSaveTime, so the same timestamp
                        // never prompts twice.
                        if (remoteLastUpdated > lastSaveTime) {
                            runIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    // The response can arrive after the fragment is detached. No
                                    // dialog is built then.
                                    if (!isAttached()) {
                                        return;
                                    }
                                    AlertDialog.Builder builder =
                                            new AlertDialog.Builder(o()).
                                            a(false).
                                            b(R.string.sync_item_message);

                                    builder.b(R.string.ignore, (d, w) -> onIgnore(d, w)).
                                            a(R.string.update_now, (d, w) -> onUpdateNow(d, w)).
                                            a((DialogInterface.OnDismissListener) (d) -> onDismissed(d)).
                                            a((DialogInterface.OnCancelListener) (d) -> onCancelled(d)).
                                            c();
                                }

                                private void onIgnore(DialogInterface dialog, int which) {
                                    advancedShown = false;
                                    scheduleSync();
                                }

                                private void onUpdateNow(DialogInterface dialog, int which) {
                                    try {
                                        setOnCancelListener((DialogInterface.OnCancelListener) null);
                                        Api.getUncached(
                                                "/api/item/get-by-item.json",
                                                "id", itemId,
                                                "refreshCache", "true")
                                                .enqueue(new ApiCallback() {
                                            @Override
                                            public void onResponse(ApiResponse response) {
                                                // onItemUpdated ignores its argument and rebinds
                                                // craftJson, so craftJson must be assigned first.
                                                craftJson = response.getResult();
                                                // Read before resetItemViews empties the containers.
                                                // It is re-applied in a post, after the rebuilt
                                                // views are laid out.
                                                final int scroll = getFooterHeight();
                                                // bindItem appends material and direction groups
                                                // rather than replacing them. Without this reset,
                                                // each reload would duplicate them.
                                                resetItemViews();
                                                onItemUpdated(craftJson);
                                                scrollView.post(() -> scrollToOffset(scroll));
                                                dismissBaseDialog();
                                                advancedShown = false;
                                                scheduleSync();
                                            }

                                            private void scrollToOffset(final int scroll) {
                                                scrollView.scrollTo(0, scroll);
                                            }

                                            @Override
                                            public void onComplete(ApiResponse response) {
                                                dismissBaseDialog();
                                                ToastUtils.showErrorToast(o(), response.getError());
                                                advancedShown = false;
                                                scheduleSync();
                                            }
                                        });
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                        advancedShown = false;
                                        scheduleSync();
                                    }
                                }

                                private void onDismissed(DialogInterface dialog) {
                                    advancedShown = false;
                                    scheduleSync();
                                }

                                private void onCancelled(DialogInterface dialog) {
                                    advancedShown = false;
                                    scheduleSync();
                                }
                            });
                        } else {
                            lastSaveTime = remoteLastUpdated;
                            advancedShown = false;
                            scheduleSync();
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        advancedShown = false;
                        scheduleSync();
                    }
                }
            });
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
    }

    private void resetItemViews() {
        // Clears both containers and replaces the per-view bookkeeping with fresh collections, so
        // entries for removed views do not linger.
        dragContainer.removeAllViews();
        dragLayout.removeAllViews();

        dirtyViews = new LinkedHashSet<>();
        mediaByView = new HashMap<>();
        cardViews = new HashMap<>();
        materialRows = new ArrayList<>();
        directionEditors = new ArrayList<>();
    }

    final void updateExperience() {
        // Once audio is applied, the cover media is left as it is.
        if (audioApplied) {
            return;
        }

        JSONObject inappMedia = this.experienceJson;
        // The bar and media show only when the experience is enabled and buildInappMedia returns
        // something. Every other case hides the bar and stops and clears playback. language must
        // be non-null here.
        if (inappMedia != null && inappMedia.optBoolean("enabled")) {
            JSONObject mediaJson = CraftItemUtils2.buildInappMedia(craftJson,
                experienceJson, coverJson, language.getLanguageTag());
            if (mediaJson != null) {
                stabilizeEnabled = true;

                bottomBar2.setVisibility(View.VISIBLE);
                coverImage.loadJson(mediaJson);
                return;
            }
        }
        stabilizeEnabled = false;
        bottomBar2.setVisibility(View.GONE);
        if (coverImage.isPlaying()) {
            coverImage.stopPlayback();
        }
        coverImage.clearMedia();
    }

    final void releaseCoverImage() {
        if (coverImage != null) {
            coverImage.stopPlayback();
            coverImage.attachPlayerListener();
        }
    }
}
