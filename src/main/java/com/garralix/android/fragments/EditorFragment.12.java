package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.DecodeTracer;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.lists.CollectionItemsAdapter;
import com.garralix.android.views.popup.AttachmentSearchPopup;
import com.garralix.android.views.popup.ItemPickerPopup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleListener, CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject> {

    public Long parentId;
    public Long parentRootId;
    public long offlineId = -1;
    JSONObject coverJson;
    Long coverMediaId;
    /**
     * A single thread, so decode tasks run one at a time in submission order.
     */
    private ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    boolean isPublishing;
    private Toolbar toolbar;
    JSONObject experienceJson = null;
    Long itemId;
    Long itemRootId;
    LocaleInfo language;
    private JSONObject languagesJson;
    private String verticalName;
    private int headerHeight;
    private int contentWidth;
    private int contentHeight;
    private View rootView;
    private View footerView2;
    View coverProgressContainer;
    CustomImageView coverImageView;

    private EditText titleField;
    private EditText bodyField;
    private EditText captionEdit;

    private CustomCameraView cameraView;
    private RefreshListener host;
    private Timer pollTimer;
    private SensorManager sensorManager;
    private LayoutInflater inflater;

    androidx.appcompat.app.b_2 actionMode;
    boolean isBusy = false;
    int cachedCount;
    private boolean audioApplied;
    float dragThreshold;
    boolean isDraggingMedia;
    private View cameraRoot;
    private ModalContainerView modalContainer;
    private boolean cameraActive = false;
    private TextView publishMessageText;
    private boolean isCropping;
    private boolean cancelledByUser = false;
    private boolean awaitingDismiss = false;
    boolean isDefaultCover;
    private boolean hasCover = true;

    /**
     * Bound to the main looper, while mainHandler uses the looper of the thread that creates the
     * fragment.
     */
    Handler mainHandler3 = new Handler(Looper.getMainLooper());
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            setSaving(false);
        }
    };
    BroadcastReceiver collectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    CollectionItemsAdapter adapter;
    private List<MaterialRow> materialRows = new ArrayList<>();
    List<ThumbnailPanel> directionEditors = new ArrayList<>();
    private long aiiValue = 1;
    public boolean directionsOpen = false;

    ArrayList<ThumbnailPanel> extraSections;

    private boolean isPublished = false;
    int buttonImageSize;
    private TextView headerLabel;
    private boolean isDismissing = false;
    private TextView hintLabel;
    private Set<View> dirtyViews = new LinkedHashSet<>();

    public boolean isPublic = false;

    long collectionIdToSelect;

    private boolean coverFromCamera = false;
    private TextView counterLabel;
    private int focusedIndex;
    private boolean initialized = false;
    private long ingredientTempId = -1;
    private long directionId = -1;
    private Map<Long, JSONObject> pendingAddFolders = new HashMap<Long, JSONObject>();
    private Map<Long, JSONObject> pendingDeleteFolders = new HashMap<Long, JSONObject>();
    boolean active = true;
    List<EditTextBinding> bindings = new ArrayList<>();
    boolean isDirtyFlag = false;
    boolean automationRequested = false;
    public Handler mainHandler = new Handler();

    private class CharCountWatcher implements TextWatcher {

        TextView tv;
        int limit;

        public CharCountWatcher(TextView view, int limit) {
            tv = view;
            this.limit = limit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Shows a count such as "12 / 100" for 12 characters with a limit of 100. The limit is
         * displayed, not enforced.
         */
        public void afterTextChanged(Editable s) {
            if (s != null) {
                tv.setText(s.length() + " / " + limit);
            } else {
                tv.setText("0 / " + limit);
            }
        }
    }

    @Override
    public void onEmpty() {
        // Overlays are not touched while isActivityTransparent() is true.
        if (!isActivityTransparent()) {
            dismissOverlays();
        }
    }

    @Override
    public void D() {
        super.D();
        active = true;
        // isDirtyFlag is set only by e(Bundle), which unbinds every binding. They are rebound here
        // once, and then the flag is cleared.
        if (isDirtyFlag) {
            if (bindings != null)
                for (EditTextBinding binding : bindings) {
                    if (binding != null)
                        binding.rebind();
                }
            isDirtyFlag = false;
        }
        // resetState runs before the sensors are registered and the sync is scheduled, so those
        // start from cleared flags.
        resetState();
        isCropping = true;
        registerSensors();
        // The idle timer restarts only when the camera is active, the modal is open and the camera
        // view reports a switch in progress.
        if (cameraActive && modalContainer.isOpen() && cameraView.isSwitching()) {
            restartIdleTimer();
        }
        // No sync is scheduled while a dismissal is under way.
        if (!isDismissing)
            scheduleSync();
    }

    /**
     * isDraggingMedia doubles as the "listener registered" flag here.
     */
    private void registerSensors() {
        if (!isDraggingMedia) {
            if (sensorManager == null) {
                sensorManager = (SensorManager) o().getSystemService(Context.SENSOR_SERVICE);
            }
            try {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                // Set only after registration succeeds, so a failed attempt is retried on the next
                // call.
                isDraggingMedia = true;
            } catch (Exception e) {
                ErrorLogger.report(e);
            }
        }
    }

    private void unregisterSensors() {
        if (isDraggingMedia) {
            try {
                // Clears every pending callback on mainHandler, not only sensor work.
                mainHandler.removeCallbacksAndMessages(null);
                sensorManager.unregisterListener(this);
                isDraggingMedia = false;
            } catch (Exception e) {
                ErrorLogger.report(e);
            }
        }
    }

    @Override
    public View getFocusableView() {
        return toolbar;
    }


    /**
     * The section panels are reset only once an adapter exists. dismissOverlays and the
     * isPublishing reset always run.
     */
    private void resetState() {
        coverFromCamera = false;
        hasCover = true;
        if (adapter != null) {
            directionsOpen = false;
            isPublic = false;
            setSectionVisible(false, "materials");
            setSectionVisible(false, "directions");
            adapter.notifyDataSetChanged();
        }

        dismissOverlays();
        isPublishing = false;
    }

    private void dismissOverlays() {
        // Any of coverFromCamera, cancelledByUser or awaitingDismiss keeps the camera from
        // restarting. This branch returns, so the modal camera is resumed only when it is not
        // taken.
        if (cameraActive && cameraView != null && !coverFromCamera && !cancelledByUser && !awaitingDismiss) {
            if (cameraView.hasPreviewContent()) {
                if (cameraView.isPlayerActive()) {
                    cameraView.resumePlayback();
                }
            } else {
                cameraView.openCamera();
            }
            return;
        }

        // Resumes the modal's camera only while the modal is open.
        if (!coverFromCamera && !cancelledByUser && modalContainer != null && modalContainer.isOpen()) {
            modalContainer.resumeCamera();
        }
    }

    @Override
    public void E() {
        // Media is paused before the player is released, and sensors and the sync timer stop
        // before super.E().
        pauseMedia();
        releasePlayer();
        unregisterSensors();
        cancelSyncTimer();
        super.E();
    }

    private void pauseMedia() {
        isPublishing = true;
        // hasCover is cleared when isChangingConfigurations() reports true.
        if (o().isChangingConfigurations()) {
            hasCover = false;
        }

        if (cameraView != null) {
            if (!coverFromCamera && !cancelledByUser && !awaitingDismiss) {
                cameraView.pausePlayback();
                cameraView.closeCamera(true);
            }
            // modalContainer must be set whenever cameraView is, because it is dereferenced here
            // without a check.
            boolean modalOpen = modalContainer.isOpen();
            if (cameraActive || modalOpen) {
                modalContainer.pauseCamera();
            }
        }

        if (coverImageView != null && coverImageView.isPlaying()) {
            coverImageView.pausePlayback();
        }

        // Cancelling the timer can also save the draft, so this stays last.
        cancelTimer();
    }

    public void cancelTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
            // A draft is saved only when a timer was actually running and initialized is true.
            if (initialized)
                saveDraftLocally(initialized);
        }
    }

    @Override
    public void e() {
        clearHighlights();
        cancelPendingUi();
        super.e();
    }

    public void cancelPendingUi() {
        // active is cleared first, so work routed through runIfActive sees the fragment as
        // inactive.
        active = false;
        if (rootView != null) {
            rootView.removeCallbacks(() -> scheduleSync());
        }
        cancelSyncTimer();
    }

    public void finishAsync(final FinishCallback<Void> callback) {
        cancelPendingUi();
        // The wait for the decoder runs on a new thread so the caller is not blocked.
        new Thread(() -> awaitShutdown(callback)).start();
    }

    private void awaitShutdown(final FinishCallback callback) {
        try {
            // shutdownNow interrupts running decode tasks. The loop then polls every 300 ms until
            // the executor has terminated.
            decodeExecutor.shutdownNow();
            while (!decodeExecutor.awaitTermination(300, TimeUnit.MILLISECONDS)) ;
        } catch (Exception e) {
            ErrorLogger.report(e);
        } finally {
            // Runs in finally, so the callback is still routed to runIfActive when the wait
            // throws.
            if (callback != null) {
                runIfActive(() -> {
                    notifyFinished(callback);
                });
            }
        }
    }

    private static void notifyFinished(FinishCallback callback) {
        callback.onFinish(null);
    }

    final void hideLoadingOverlay() {
        // Cancelling first stops a running fade-in from firing its listener midway.
        coverProgressContainer.animate().cancel();
        coverProgressContainer.animate().alpha(0f).setDuration(300L).setListener(new AnimatorListenerAdapter() {
            public void onAnimationCancel(Animator animation) {
                // The view's animator keeps its listener across later animate() calls, so the
                // listener is dropped on both end and cancel.
                coverProgressContainer.animate().setListener(null);
                coverProgressContainer.setVisibility(View.GONE);
            }

            public void onAnimationEnd(Animator animation) {
                coverProgressContainer.animate().setListener(null);
                coverProgressContainer.setVisibility(View.GONE);
            }

        });
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // The first candidate is preferred. If neither implements RefreshListener, host keeps its
        // previous value.
        if (t() != null && t() instanceof RefreshListener) {
            host = (RefreshListener) t();
        } else if (o() instanceof RefreshListener) {
            host = (RefreshListener) o();
        }
    }

    @Override
    public void c() {
        active = false;
        // Each cleanup block has its own try, so a failure in one still lets the rest run.
        try {
            BroadcastManagerHelper.unregisterReceiver(o(), collectionReceiver);
            if (bindings != null) {
                for (EditTextBinding binding : bindings) {
                    binding.unbind();
                    if (binding.handler != null)
                        binding.handler.removeCallbacksAndMessages(null);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
        }
        try {
            if (cameraView != null) {
                cameraView.release();
                cameraView.closeCamera(true);
            }
        } catch (Exception ex) {
            ErrorLogger.report(ex);
        }
        // dirtyViews and host are cleared only when footerView2 exists.
        if (footerView2 != null) {
            footerView2.setVisibility(View.GONE);
            try {
                if (cameraView != null)
                    cameraView.stopCamera();
            } catch (Exception ex) {
                ErrorLogger.report(ex);
            }
            dirtyViews.clear();
            host = null;
        }
        dismissTooltip();
        if (mainHandler3 != null) {
            mainHandler3.removeCallbacks(refreshTask);
        }
        if (cameraView != null) {
            cameraView = null;
        }
        super.c();
    }

    @Override
    public void e(Bundle outState) {
        if (bindings != null) {
            for (EditTextBinding binding : bindings) {
                binding.unbind();
            }
            // Tells D() that the bindings were unbound and need rebinding.
            isDirtyFlag = true;
        }
        super.e(outState);
    }

    final void showLoadingOverlay() {
        uploadProgressBar.setProgress(0);
        uploadProgressText.setText("");
        // Starts from alpha 0, so the fade-in is visible even when the overlay was left fully
        // opaque.
        coverProgressContainer.setAlpha(0f);
        coverProgressContainer.animate().cancel();
        coverProgressContainer.animate().alpha(1f).setDuration(300L).setListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                coverProgressContainer.animate().setListener(null);
                coverProgressContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    public JSONObject fillJson(JSONObject json) {
        // Fills the caller's object in place and returns that same instance, so the argument ends
        // up changed too.
        final JSONObject jsonobj = json;
        try {
            jsonobj.put("offlineId", offlineId);
            // Ids are written only when set and not negative, so the default -1 is left out.
            if (itemRootId != null && itemRootId > -1)
                jsonobj.put("rootId", itemRootId);
            if (itemId != null && itemId > -1)
                jsonobj.put("id", itemId);
            if (language != null) {
                jsonobj.put("languageTag", language.toString());
            }
            if (coverMediaId != null) {
                jsonobj.putOpt("coverMediaUploadId", coverMediaId);
            }
            jsonobj.putOpt("type", "craft_item");
            jsonobj.putOpt("coverMedia", coverJson);
            jsonobj.putOpt("vertical", verticalName);
            // Every text field is trimmed before it is stored.
            String title = titleField.getText().toString();
            if (title != null) {
                jsonobj.putOpt("title", title.trim());
            }
            String subtitle = bodyField.getText().toString();
            if (subtitle != null) {
                jsonobj.putOpt("subtitle", subtitle.trim());
            }
            String description = captionEdit.getText().toString();
            if (description != null) {
                jsonobj.putOpt("description", description.trim());
            }
            jsonobj.putOpt("author", SessionManager.getInstance().getUser());
            if (languagesJson != null) {
                JSONArray albums;
                // isPublished picks which array gets the current language. A missing array is
                // created and stored back into languagesJson, so it survives later calls.
                if (isPublished) {
                    albums = languagesJson.optJSONArray("published");
                    if (albums == null) {
                        albums = new JSONArray();
                        languagesJson.put("published", albums);
                    }
                } else {
                    albums = languagesJson.optJSONArray("draft");
                    if (albums == null) {
                        albums = new JSONArray();
                        languagesJson.put("draft", albums);
                    }
                }
                boolean hasLang = false;
                // language must be non-null on this path. A null throws, and the catch returns the
                // object filled only up to this point.
                String currentLang = language.toString();
                int langCount = albums.length();
                if (langCount > 0) {
                    for (int i = 0; i < langCount; i++) {
                        // Stops at the first match, so each language appears at most once in the
                        // array.
                        hasLang = currentLang.equals(albums.optString(i));
                        if (hasLang)
                            break;
                    }
                }
                if (!hasLang) {
                    albums.put(currentLang);
                }
            } else {
                // On the first call the field is built with the current language as the only draft
                // and an empty published list. Later calls then take the branch above.
                languagesJson = new JSONObject();
                JSONArray a = new JSONArray();
                a.put(language.toString());
                languagesJson.putOpt("draft", a);
                languagesJson.putOpt("published", new JSONArray());
            }
            jsonobj.put("languages", languagesJson);

            // A row flagged as a group header starts a new group; rows before any header get an unnamed group.
            JSONArray materialList = new JSONArray();
            JSONArray materialGroup = new JSONArray();
            JSONObject group = null;
            for (int i = 0; i < materialRows.size(); i++) {
                final MaterialRow row = materialRows.get(i);
                if (row.expanded) {
                    if (group != null) {
                        group.put("ingredients", materialGroup);
                        materialList.put(group);
                    }
                    materialGroup = new JSONArray();
                    group = new JSONObject();
                    group.putOpt("id", row.rowId);
                    String inputName = row.inputField.getText().toString();
                    if (inputName != null) {
                        group.putOpt("name", inputName.trim());
                    }
                } else {
                    if (group == null) {
                        group = new JSONObject();
                        group.put("name", "");
                        // A group with no header row gets an id from ingredientTempId, or else
                        // from the aiiValue counter. Example: aiiValue 1 and ingredientTempId -1
                        // give the group id 1 and leave aiiValue at 2.
                        if (ingredientTempId != -1) {
                            group.put("id", ingredientTempId);
                        } else {
                            group.put("id", aiiValue);
                            aiiValue++;
                        }
                    }
                    JSONObject m = new JSONObject();
                    m.putOpt("id", row.rowId);
                    String text = row.inputField.getText().toString();
                    if (text != null) {
                        m.putOpt("text", text.trim());
                    }
                    materialGroup.put(m);
                }
            }
            if (group != null) {
                group.put("ingredients", materialGroup);
                materialList.put(group);
            }
            JSONObject materialGroups = new JSONObject();
            materialGroups.putOpt("list", materialList);

            JSONArray stepList = new JSONArray();
            JSONArray stepGroup = new JSONArray();
            JSONObject stepObj = null;

            // Copied so that appending extraSections leaves directionEditors unchanged. Extra
            // sections are serialized after the direction editors.
            ArrayList<ThumbnailPanel> sections = new ArrayList<>(directionEditors);
            if (extraSections != null && extraSections.size() > 0) {
                sections.addAll(extraSections);
            }
            for (int i = 0; i < sections.size(); i++) {
                final ThumbnailPanel row = sections.get(i);
                // An expanded row starts a new direction group, the same way a header row does for
                // materials.
                if (row.isExpanded) {
                    if (stepObj != null) {
                        stepObj.put("directions", stepGroup);
                        stepList.put(stepObj);
                    }
                    stepGroup = new JSONArray();
                    stepObj = new JSONObject();
                    stepObj.putOpt("id", row.selectedId);
                    String inputName = row.inputField.getText().toString();
                    if (inputName != null) {
                        stepObj.putOpt("name", inputName.trim());
                    }
                } else {
                    if (stepObj == null) {
                        stepObj = new JSONObject();
                        stepObj.put("name", "");
                        if (directionId != -1) {
                            stepObj.put("id", directionId);
                        } else {
                            // Shares the aiiValue counter with the material groups. Continuing the
                            // example, the unnamed direction group gets id 2 and aiiValue becomes
                            // 3. Each call to fillJson draws fresh ids again, because aiiValue is
                            // a field.
                            stepObj.put("id", aiiValue);
                            aiiValue++;
                        }
                    }
                    JSONObject m = new JSONObject();
                    m.putOpt("id", row.selectedId);
                    // flags is written only when positive, and attachments only when there is at
                    // least one.
                    if (row.flags > 0) {
                        m.put("flags", row.flags);
                    }
                    if (row.entries.size() > 0) {
                        JSONArray attachments = new JSONArray();
                        for (ItemHolder holder : row.entries) {
                            attachments.put(holder.json);
                        }
                        m.put("attachments", attachments);
                    }
                    if (row.inputField != null) {
                        String dirInstructions = row.inputField.getText().toString();
                        if (dirInstructions != null) {
                            m.putOpt("text", dirInstructions.trim());
                        }
                    }
                    if (row.captionField != null) {
                        String dirTitle = row.captionField.getText().toString();
                        if (dirTitle != null) {
                            m.putOpt("title", dirTitle.trim());
                        }
                    }
                    // A selectedItem wins over the card views and counts as exactly one medium,
                    // even if cardViews holds several. mediaIds and medias are filled in the same
                    // order, so their indexes line up.
                    int mediaCount = row.selectedItem != null ? 1 : row.cardViews.size();
                    if (mediaCount > 0) {
                        JSONArray mediaIds = new JSONArray();
                        JSONArray medias = new JSONArray();
                        if (row.selectedItem != null) {
                            mediaIds.put(row.selectedItem.id);
                            medias.put(row.selectedItem.json);
                        } else {
                            for (CardView cv : row.cardViews) {
                                // Every card view in cardViews needs an entry in itemViews. A
                                // missing one throws here, and the catch returns the json without
                                // the rest of the directions.
                                MediaItem mi = row.itemViews.get(cv);
                                mediaIds.put(mi.id);
                                medias.put(mi.json);
                            }
                        }
                        m.put("mediaIds", mediaIds);
                        m.put("medias", medias);
                    }
                    stepGroup.put(m);
                }
            }
            if (stepObj != null) {
                stepObj.put("directions", stepGroup);
                stepList.put(stepObj);
            }
            // experienceJson is created only when it is absent and automation was requested.
            // Otherwise it may stay null, and putting null removes the "experience" key.
            if (experienceJson == null && automationRequested) {
                experienceJson = new JSONObject();
                experienceJson.put("stabilizeVideo", automationRequested);
            }
            jsonobj.put("experience", experienceJson);
            JSONObject stepGroups = new JSONObject();
            stepGroups.putOpt("list", stepList);

            JSONObject vertical = new JSONObject();
            vertical.put("ingredientGroups", materialGroups);
            vertical.put("directionGroups", stepGroups);
            jsonobj.put("verticalDetail", vertical);
            // Written only after both group loops, so "aii" holds the next unused id (3 in the
            // example).
            jsonobj.putOpt("aii", aiiValue);

            jsonobj.put("pendingAddPersonalFolders", JsonResponseUtils.toJsonArray(pendingAddFolders.values()));
            jsonobj.put("pendingDeletePersonalFolders", JsonResponseUtils.toJsonArray(pendingDeleteFolders.values()));
            // "created" is stamped only while itemId is null.
            if (itemId == null) {
                jsonobj.put("created", System.currentTimeMillis());
            }

            // modes is 4 while isBusy is set, otherwise 0.
            int progressCount = isBusy ? 1 : 0;
            if (progressCount != 0) {
                jsonobj.put("modes", 4);
            } else {
                jsonobj.put("modes", progressCount);
            }
            if (parentId != null) {
                jsonobj.put("parentId", parentId);
            }
            if (parentRootId != null) {
                jsonobj.put("parentRootId", parentRootId);
            }
            Logger.debug("EditorFragment - JsonObject: " + jsonobj.toString());
        } catch (Exception e) {
            // Any exception is only logged. The caller still gets the object, filled as far as it
            // got, and cannot tell that it is incomplete.
            Logger.error("Error creating json", e);
        }
        return jsonobj;
    }

    private class ItemHolder {
        JSONObject json;
        View view;
    }

    class MediaItem {
        String url;
        boolean isVideo;
        Uri uri;
        Long id;
        int progress;
        boolean isLibrary;
        JSONObject json;

        MediaItem(Uri uri) {
            this.uri = uri;
        }

        MediaItem(JSONObject json) {
            bind(json);
        }

        public void bind(JSONObject json) {
            // Missing keys fall back to defaults: id 0, url "" and progress 0. uri is cleared so
            // the JSON data takes over.
            this.json = json;
            isLibrary = json.optBoolean("lib", false);
            id = json.optLong("id");
            url = json.optString("url");
            progress = json.optInt("p");
            isVideo = json.optBoolean("isVideo", false);
            uri = null;
        }
    }

    public interface ActionListener {
        void onAction();
    }

    public interface MediaClickListener {
        void onMediaClick(CardView v, CustomImageView img, MediaItem item, JSONObject j);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    public interface ToolbarProvider {
        DecodeTracer getToolbar();
    }

    class RowBase {
        EditText inputField;
        View primaryView;
        View bodyView;
        View secondaryView;
        View tertiaryView;
        View actionView;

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

        public void applyVisibility(View v, boolean visible, boolean animated) {
            if (v == null)
                return;
            // The animated flag is ignored. Showing a view cancels any running animation and
            // restores full alpha, so a half-faded view is not left transparent.
            if (visible) {
                v.animate().cancel();
                v.setAlpha(1f);
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    class MaterialRow extends RowBase {
        Long rowId;
        View container;
        boolean expanded;

        MaterialRow(EditText input, View controlView, Long id, boolean expanded, View toggleView) {
            super();
            inputField = input;
            container = controlView;
            rowId = id;
            this.expanded = expanded;
        }

        /**
         * Material rows never toggle their primary view.
         */
        @Override
        public void setPrimaryVisible(boolean visible, boolean animated) {
        }
    }

    abstract class EmptyStateWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only lengths 0 and 1 notify. A jump from empty straight to two or more characters,
            // as with a paste, sends no onEmptyChanged(false).
            if (s != null) {
                String text = s.toString();
                if (text.length() == 0) {
                    onEmptyChanged(true);
                } else if (text.length() == 1) {
                    onEmptyChanged(false);
                }
            }
        }

        public abstract void onEmptyChanged(boolean isEmpty);
    }

    public void showEditorUi() {
        setSaving2(true);
    }

    public Long getItemId() {
        return itemId;
    }

    public LocaleInfo getLanguage() {
        return language;
    }

    @Override
    public void onKeyboardHidden() {
        AttachmentSearchPopup bottomSheet = this.bottomSheet;
        if (bottomSheet != null && bottomSheet.isVisible()) {
            // Any earlier re-show is dropped so that only one is queued. This clears every other
            // pending saveHandler message as well.
            saveHandler.removeCallbacksAndMessages(null);
            saveHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditorFragment.this.bottomSheet.setVisible(true, true);
                }
            }, 200L);
        }
    }

    @Override
    public void onKeyboardShown() {
        if (focusView != null) {
            if (!directionsOpen && !isPublic) {
                setSaving2(true);
                focusView.requestFocus();
            }
            AttachmentSearchPopup bottomSheet = this.bottomSheet;
            if (bottomSheet != null) {
                boolean visible = bottomSheet.isVisible();
                if (visible) {
                    // The second argument here is always true, because it is passed only after
                    // visible was checked.
                    this.bottomSheet.setVisible(false, visible);
                }
            }
        }
    }

    public void setSectionVisible(boolean visible, String panel) {
        applyState(visible, panel, false);
    }

    public void setSectionVisibleAnimated(final boolean visible, final String panel, final boolean instant, boolean animated) {
        if (animated) {
            // applyState runs whether the fade-out ends or is cancelled, and the root view then
            // fades back in.
            rootView.animate().alpha(0f).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    finishAnimation();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    finishAnimation();
                }

                private void finishAnimation() {
                    applyState(visible, panel, instant);
                    ViewAnimations.fadeInDuration(rootView, 300);
                }
            });
        } else {
            applyState(visible, panel, instant);
        }
    }

    @Override
    public void refresh() {
        clearSelection();
    }

    private void animateHighlight(final View view) {
        View target = (View) view.getParent();
        if (target != null) {
            ObjectAnimator anim = ObjectAnimator.ofObject(target, "backgroundColor", new ArgbEvaluator(), Color.WHITE, highlightColor);
            anim.setDuration(ANIMATION_DURATION_MS);
            anim.start();
        }
    }

    private void restoreBackground(final View view) {
        View target = (View) view.getParent();
        if (target != null) {
            Drawable background = target.getBackground();
            if (background instanceof ColorDrawable) {
                int startColor = ((ColorDrawable) background).getColor();
                final ObjectAnimator animator = ObjectAnimator.ofObject(target, "backgroundColor", new ArgbEvaluator(), startColor, Color.WHITE);
                animator.setDuration(ANIMATION_DURATION_MS);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animator.removeListener(this);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animator.removeListener(this);
                    }
                });
                animator.start();
            } else if (view.getTag() instanceof Drawable) {
                if (AndroidVersions.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                    view.setBackground((Drawable) view.getTag());
                } else {
                    view.setBackgroundDrawable((Drawable) view.getTag());
                }
            }
        }
    }

    public boolean isCameraActive() {
        return cameraActive;
    }

    public boolean isPreviewShown() {
        return isPreviewShown;
    }

    public boolean isEditLocked() {
        return isEditingTitle;
    }
}
