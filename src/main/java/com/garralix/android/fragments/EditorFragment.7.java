package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BoardUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.Logger;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.util.OfflineCraftManager;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.bubble.FloatingBubble;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.lists.CollectionItemsAdapter;
import com.garralix.android.views.lists.MediaGridAdapter;
import com.garralix.android.views.lists.UploadListAdapter;
import com.garralix.android.views.selection.SelectableAdapter;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Editor screen for a craft.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener,
    LifecycleListener, CustomCameraView.OrientationProvider,
    SelectableAdapter.Listener<JSONObject> {

  Uri coverPhotoUri;

  File coverFile;

  Runnable pendingAction;

  boolean cancelledByUser;

  List<JSONObject> selectedItems;

  String titleText;

  boolean stabilizeEnabled;

  int rowCount;

  private Button saveButton;

  private TextView boardsLabel;

  private TextView titleView;

  private Toolbar toolbar;

  /** The current craft. */
  JSONObject craftJson;

  JSONObject coverJson;

  private int bottomSpacing;

  private ThumbnailPanel activeRow;

  private UploadListAdapter mediaListAdapter;

  private View boardPanel;

  private CustomCameraView cameraView;

  private FloatingBubble floatingBubble;

  private ModalContainerView modalContainer;

  private View footerView2;

  private View pageOverlay;

  private View pageDivider;

  private RecyclerView filterList;

  /** Scroll offset of the filter list, restored when it is shown again. */
  private int filterIndex;

  private MediaGridAdapter filterAdapter;

  CollectionItemsAdapter adapter;

  private ThumbnailPanel pendingMedia;

  public long offlineId = -1L;

  private ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

  JSONObject experienceJson = null;

  boolean fromCraftItem = false;

  BroadcastReceiver collectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      EditorFragment.this.handleBroadcast(intent);
    }
  };

  private boolean awaitingDismiss = false;

  private boolean busy = false;

  private boolean hasCover = true;

  private boolean coverFromCamera = false;

  private int lastPosition = -1;

  /** Ids of the personal boards the craft is in, including pending changes. */
  private Set<Long> knownIds = new HashSet<>();

  private Map<Long, JSONObject> pendingAddFolders = new HashMap<>();

  private Map<Long, JSONObject> pendingDeleteFolders = new HashMap<>();

  boolean itemsChanged = false;

  Map<View, ThumbnailPanel> mediaByView = new HashMap<>();

  List<JSONObject> pendingItems = new ArrayList<>();

  Object lock = new Object();

  Handler handler2 = new Handler();

  String viewLabel = LocalizedStrings.getString(R.string.view, new Object[0]);

  String moveUpLabel = LocalizedStrings.getString(R.string.move_up, new Object[0]);

  String moveDownLabel = LocalizedStrings.getString(R.string.move_down, new Object[0]);

  boolean orderChanged = false;

  boolean automationRequested = false;

  /**
   * Shows the current length of the watched text against its maximum.
   */
  private class CharCountWatcher implements TextWatcher {
    TextView counterView;
    int maxLength;

    public CharCountWatcher(TextView counterView, int maxLength) {
      this.counterView = counterView;
      this.maxLength = maxLength;
    }

    @Override
    public void afterTextChanged(Editable editable) {
      if (editable != null) {
        // For example, 12 characters with a maximum of 140 shows "12 / 140".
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
    boolean isLibrary;
    Uri uri;

    MediaItem(JSONObject json) {
      update(json);
    }

    public void update(JSONObject json) {
      this.json = json;
      isLibrary = json.optBoolean("lib", false);
      // Missing fields fall back to 0 for id and position and to an empty string for url.
      id = json.optLong("id");
      url = json.optString("url");
      position = json.optInt("p");
      isVideo = json.optBoolean("isVideo", false);
      // Updating from json drops any uri the item had, so json and uri are never both set by
      // update.
      uri = null;
    }

    /**
     * Items made from a uri have no json, and their id stays null.
     */
    MediaItem(Uri uri) {
      this.uri = uri;
    }
  }

  private class BoundView {
    View view;
    JSONObject item;
  }

  class MaterialRow extends RowBase {

    View container;

    Long rowId;

    boolean expanded;

    MaterialRow(EditText edit, View container, Long rowId, boolean expanded, View list) {
      inputField = edit;
      this.container = container;
      this.rowId = rowId;
      this.expanded = expanded;
    }

    @Override
    public void setPrimaryVisible(boolean set, boolean fade) {}

  }

  /**
   * Reports when the watched text becomes empty or gets its first character.
   */
  abstract class EmptyStateWatcher implements TextWatcher {
    @Override
    public void afterTextChanged(Editable editable) {
      if (editable != null) {
        String text = editable.toString();
        // Only lengths 0 and 1 report. Going from empty straight to several characters in one
        // edit, as with a paste, reports nothing.
        if (text.length() == 0) {
          onEmptyChanged(true);
        } else if (text.length() == 1) {
          onEmptyChanged(false);
        }
      }
    }

    public abstract void onEmptyChanged(boolean isEmpty);

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
  }

  private interface Action {
    void execute2();
  }

  /**
   * Drag shadow that draws the thumbnail at twice the size of its view.
   */
  private static class ThumbnailShadowBuilder extends View.DragShadowBuilder {
    private int width;
    private int height;
    private Drawable shadow;

    public ThumbnailShadowBuilder(CustomImageView view, int cornerRadius) {
      super(view);
      Drawable drawable = view.getDrawable();
      if (drawable != null && drawable instanceof BitmapDrawable) {
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(view.getContext()
            .getResources(), ((BitmapDrawable) drawable).getBitmap());
        rounded.a(cornerRadius);
        shadow = rounded;
      } else {
        // Drawables that are not bitmaps get a plain colour shadow instead of a rounded image.
        shadow = new ColorDrawable(-3355444);
      }
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
      // The shadow is twice the view's size and held at its centre. For example, a 80x60 view
      // gives a 160x120 shadow touched at (80, 60).
      width = getView().getWidth() * 2;
      height = getView().getHeight() * 2;
      shadow.setBounds(0, 0, width, height);
      size.set(width, height);
      touch.set(width / 2, height / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
      shadow.draw(canvas);
    }
  }

  public interface MediaClickListener {
    void onMediaClick(CardView card, CustomImageView image, MediaItem media, JSONObject item);
  }

  private interface DismissListener {
    boolean onFinishDismiss();
  }

  public interface ActionListener {
    void onAction();
  }

  public interface ToolbarProvider {
    Stopwatch getToolbar();
  }

  public interface DoneListener {
    void onDone();
  }

  /**
   * Rebuilds the personal board ids and the pending board changes from the craft in the
   * background.
   */
  final void loadPersonalFolders(boolean notify) {
    // Runs on the single-thread executor, so rebuilds run one at a time in the order they were
    // asked for.
    ioExecutor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // All three collections are emptied first so the result reflects only the craft as it is
          // now. A failure partway leaves them partly rebuilt.
          EditorFragment.this.knownIds.clear();
          EditorFragment.this.pendingAddFolders.clear();
          EditorFragment.this.pendingDeleteFolders.clear();
          JSONArray folderIds = EditorFragment.this.craftJson.optJSONArray("personalFolderIds");
          if (folderIds != null) {
            EditorFragment.this.knownIds.addAll(JsonResponseUtils.toLongList(folderIds));
          }
          JSONArray pendingAdds = EditorFragment.this.craftJson
              .optJSONArray("pendingAddPersonalFolders");
          if (pendingAdds != null) {
            for (JSONObject folder : JsonResponseUtils.toObjectList(pendingAdds)) {
              // A folder without an id is tracked under id 0.
              long id = folder.optLong("id", 0L);
              EditorFragment.this.knownIds.add(id);
              EditorFragment.this.pendingAddFolders.put(id, folder);
            }
          }
          JSONArray pendingDeletes = EditorFragment.this.craftJson
              .optJSONArray("pendingDeletePersonalFolders");
          if (pendingDeletes != null) {
            // Deletes are applied after adds, so an id listed in both ends up absent from
            // knownIds.
            for (JSONObject folder : JsonResponseUtils.toObjectList(pendingDeletes)) {
              long id = folder.optLong("id", 0L);
              EditorFragment.this.pendingDeleteFolders.put(id, folder);
              EditorFragment.this.knownIds.remove(id);
            }
          }
          if (notify) {
            // The adapter is refreshed through runIfActive, not from this background thread.
            EditorFragment.this.runIfActive(new Runnable() {
              @Override
              public void run() {
                if (EditorFragment.this.adapter != null) {
                  EditorFragment.this.adapter.notifyDataSetChanged();
                }
              }
            });
          }
        } catch (Exception e) {
          ErrorLogger.log(e);
        }
      }
    });
  }

  public void refreshItem(int position) {
    CollectionItemsAdapter adapter = this.adapter;
    if (adapter != null) {
      // -1 means no single row is known, so every row is refreshed.
      if (position != -1) {
        adapter.notifyItemChanged(position);
      } else {
        adapter.notifyDataSetChanged();
      }
    }
  }

  public void toggleItemToBoard(JSONObject board, int position) {
    toggleItemToBoard(board, position, true);
  }

  /**
   * Adds the craft to the given personal board, or removes it if it is already there.
   */
  public void toggleItemToBoard(JSONObject board, int position, boolean save) {
    try {
      long id = board.optLong("id");
      long rootId = craftJson.optLong("rootId", 0L);
      // Toggling keeps each id in at most one of pendingAddFolders and pendingDeleteFolders. The
      // newest choice replaces an opposite pending one.
      if (knownIds.contains(id)) {
        knownIds.remove(id);
        // The board itself is only changed once the craft has a rootId above 0. Before that, only
        // the pending maps record the choice.
        if (rootId > 0L) {
          BoardUtils.removeItemFromBoard(Long.valueOf(rootId), board, coverJson);
        }
        if (pendingAddFolders.containsKey(id)) {
          pendingAddFolders.remove(Long.valueOf(id));
        }
        pendingDeleteFolders.put(id, board);
      } else {
        knownIds.add(id);
        if (rootId > 0L) {
          BoardUtils.addItemToBoard(Long.valueOf(rootId), board, coverJson);
        }
        if (pendingDeleteFolders.containsKey(id)) {
          pendingDeleteFolders.remove(Long.valueOf(id));
        }
        pendingAddFolders.put(id, board);
      }
      // The pending lists are copied into the offline craft only when one exists for offlineId.
      JSONObject offlineCraft = OfflineCraftManager.getInstance().getCraft(offlineId);
      if (offlineCraft != null) {
        offlineCraft.put("pendingAddPersonalFolders",
            JsonResponseUtils.toJsonArray(pendingAddFolders.values()));
        offlineCraft.put("pendingDeletePersonalFolders",
            JsonResponseUtils.toJsonArray(pendingDeleteFolders.values()));
      }
      // A position of -1 refreshes the whole list instead of one row.
      refreshItem(position);
      // With save false, only the in-memory state and label change and no draft update is made.
      if (save) {
        updateDraft(false);
      }
      updateBoardsLabel();
      Logger.log("EditorFragment - toggleItemToBoard " + knownIds
          + " pendingAddPersonalFolderIdsMap:" + pendingAddFolders.size()
          + " pendingDeletePersonalFolderIdsMap:" + pendingDeleteFolders.size());
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  public void setFloatingBubble(FloatingBubble floatingBubble) {
    this.floatingBubble = floatingBubble;
  }

  @Override
  public void d(Bundle savedInstanceState) {
    super.d(savedInstanceState);
    updateToolbar();
    // All seven actions are sent to the one receiver and handled by handleBroadcast.
    BroadcastManagerHelper.registerReceiver(o(), collectionReceiver,
        "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE",
        "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
        "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE_ERROR",
        "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED",
        "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_PROGRESS",
        "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_ERROR",
        "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_MEDIA_UPLOAD_SUCCESS");
  }

  private void updateToolbar() {
    // The toolbar is set up always under NewEditorActivity. Under another BaseActivity it is set
    // up only when not opened from a craft item and a position is set. In both cases a toolbar
    // view is needed.
    if ((NewEditorActivity.class.isInstance(o()) || !fromCraftItem
        && BaseActivity.class.isInstance(o()) && lastPosition != -1)
        && toolbar != null) {
      ((BaseActivity) o()).setupToolbar(toolbar, R.string.editor, true);
    }
  }

  /**
   * Asks for the needed permissions, then opens the camera.
   */
  public void startCameraCapture() {
    PermissionUtils.requestPermissions(o(), new FinishCallback() {

      @Override
      public void onFinish(Object obj) {
        onPermissionResult((PermissionUtils.PermissionResult) obj);
      }

      public void onPermissionResult(PermissionUtils.PermissionResult result) {
        boolean granted = result.isAllGranted();
        // When any permission is denied, nothing happens and the cover state is kept.
        if (granted) {
          EditorFragment.this.hasCover = false;
          EditorFragment.this.coverFromCamera = granted;
          EditorFragment fragment = EditorFragment.this;
          IntentLauncher.pickMedia(fragment, 1000, fragment.cameraView.isLockedFlag());
        }
      }
    });
  }

  public void resetBoard() {
    showBoardPicker((ThumbnailPanel) null);
  }

  /**
   * Loads the gallery feed and restores the previous scroll offset.
   */
  public void updateFeed(boolean force) {
    MediaGridAdapter filterAdapter = this.filterAdapter;
    if (filterAdapter != null) {
      filterAdapter.loadItems(force, new FinishCallback() {
        @Override
        public void onFinish(Object obj) {
          onFeedLoaded((Void) obj);
        }

        public void onFeedLoaded(Void result) {
          EditorFragment.this.filterAdapter.notifyDataSetChanged();
          // The saved offset is restored only when the list has been reset to the top. A list
          // still scrolled is left where it is.
          if (EditorFragment.this.filterIndex > 0
              && EditorFragment.this.filterList.computeVerticalScrollOffset() <= 0) {
            EditorFragment.this.filterList.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  @Override
                  public void onGlobalLayout() {
                    // The listener removes itself, so the scroll is applied once, after the new
                    // items have been laid out.
                    ViewUtils.removeGlobalLayoutListener(EditorFragment.this.filterList, this);
                    EditorFragment.this.filterList.scrollBy(0, EditorFragment.this.filterIndex);
                  }
                });
          }
        }
      });
    }
  }

  public void dismissModal2() {
    modalContainer.loadGalleryWhenReady();
  }

  public void showBoardPicker(ThumbnailPanel media) {
    if (footerView2 == null) {
      getGalleryView();
    }
    dismissTooltip();
    hasCover = false;
    if (lastPosition != -1 && media == null) {
      hideToolbar();
      openNextStep();
    }
    // Captured before the fade so the feed loads with the lock state from when the panel opened.
    boolean locked = cameraView.isLockedFlag();
    pendingMedia = media;
    coverFromCamera = true;
    pageDivider.setVisibility(View.GONE);
    pageOverlay.setAlpha(1.0f);
    pageOverlay.setVisibility(View.VISIBLE);
    filterAdapter.setRefreshOnLoad(cameraView.isLockedFlag());
    filterAdapter.clearItems();
    footerView2.setAlpha(0f);
    footerView2.setVisibility(View.VISIBLE);
    footerView2.animate().setInterpolator(new DecelerateInterpolator()).setListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // The feed loads only after the fade-in ends or is cancelled. Either way the panel
            // counts as shown.
            EditorFragment.this.awaitingDismiss = true;
            EditorFragment.this.updateFeed(locked);
            if (EditorFragment.this.cameraView != null) {
              if (EditorFragment.this.cameraView.isSwitching()) {
                EditorFragment.this.cameraView.cancelSwitch();
              } else if (EditorFragment.this.cameraView.isQueuePlaying()) {
                EditorFragment.this.cameraView.pauseQueue();
              }
            }
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            EditorFragment.this.awaitingDismiss = true;
            // A cancelled fade would leave the panel partly transparent, so it is forced fully
            // opaque.
            EditorFragment.this.footerView2.setAlpha(1.0f);
            EditorFragment.this.updateFeed(locked);
          }
        }).setDuration(300L).alpha(1.0f);
  }

  public void showItemPicker(ThumbnailPanel media) {
    if (boardPanel == null) {
      getUserGalleryView();
    }
    dismissTooltip();
    hasCover = false;
    if (lastPosition != -1 && media == null) {
      hideToolbar();
      openNextStep();
    }
    cameraView.isLockedFlag();
    pendingMedia = media;
    coverFromCamera = true;
    mediaListAdapter.onVisibilityChanged(cameraView.isLockedFlag());
    mediaListAdapter.onRefresh();
    boardPanel.setAlpha(0f);
    boardPanel.setVisibility(View.VISIBLE);
    boardPanel.animate().setInterpolator(new DecelerateInterpolator()).setListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            EditorFragment.this.busy = true;
            // While the gallery panel is still shown, its own fade-in callback handles the camera,
            // so it is left alone here.
            if (EditorFragment.this.cameraView != null && !EditorFragment.this.awaitingDismiss) {
              if (EditorFragment.this.cameraView.isSwitching()) {
                EditorFragment.this.cameraView.cancelSwitch();
              } else if (EditorFragment.this.cameraView.isQueuePlaying()) {
                EditorFragment.this.cameraView.pauseQueue();
              }
            }
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            EditorFragment.this.busy = true;
            EditorFragment.this.boardPanel.setAlpha(1.0f);
          }
        }).setDuration(300L).alpha(1.0f);
  }

  public void dismissPanel() {
    hidePanel((DismissListener) null);
  }

  void startCameraPreview() {
    CustomCameraView cameraView = this.cameraView;
    // The preview is not restarted if it is already running, so repeated calls are harmless.
    if (cameraView != null && !cameraView.isPreviewing()) {
      this.cameraView.startPreview();
    }
  }

  /**
   * Hides the gallery panel without animation.
   */
  public void hideAnimated(boolean startCamera) {
    if (footerView2 != null) {
      // The scroll offset is saved before hiding so that reopening the panel can restore it.
      filterIndex = filterList.computeVerticalScrollOffset();
      footerView2.setAlpha(0f);
      // Only acts when the gallery view has already been built.
      finishHidePanel((DismissListener) null, startCamera);
    }
  }

  public void hidePanel(DismissListener listener) {
    if (footerView2 == null) {
      getGalleryView();
    }
    // The scroll offset is saved before the fade starts, while the list still shows its items.
    filterIndex = filterList.computeVerticalScrollOffset();
    footerView2.animate().setInterpolator(new AccelerateInterpolator()).setDuration(300L)
        .alpha(0f)
        .setListener(new AnimatorListenerAdapter() {
          // Cancelling the fade still finishes the hide, so the panel is never left half hidden.
          @Override
          public void onAnimationCancel(Animator animation) {
            onDismissed();
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            onDismissed();
          }

          private void onDismissed() {
            EditorFragment.this.finishHidePanel(listener, true);
          }
        });
  }

  public void finishHidePanel(DismissListener listener, boolean startCamera) {
    hidePreview();
    footerView2.setVisibility(View.GONE);
    awaitingDismiss = false;
    if (startCamera) {
      if (listener != null) {
        // A listener returning true has handled what comes next, and the preview is not started.
        if (!listener.onFinishDismiss()) {
          startCameraPreview();
        }
      } else {
        // Without a listener, the preview start waits 50 ms.
        cameraView.postDelayed(this::startCameraPreview, 50L);
      }
    }
  }

  @Override
  public void a(int requestCode, int resultCode, Intent data) {
    // Set before any result is handled, whatever the request code or outcome.
    hasCover = true;
    super.a(requestCode, resultCode, data);
    // Each branch acts only on its own request code. A result of -1 is Activity.RESULT_OK.
    if (requestCode == 1035 && resultCode == -1 && data != null) {
      try {
        if (this.activeRow != null) {
          String json = data.getStringExtra("media");
          if (!TextUtils.isEmpty(json)) {
            ThumbnailPanel panel = this.activeRow;
            JSONObject jo = new JSONObject(json);
            // Media returned here is always marked as a gif and as coming from the library.
            jo.put("isGif", true);
            MediaItem media = new MediaItem(jo);
            media.isLibrary = true;
            CardView view = addMediaCard(this.activeRow.thumbnailStrip, media, this.activeRow);
            panel.itemViews.put(view, media);
            panel.cardViews.add(view);
            // Thumbnails are refreshed on a later message, after the new card is in place.
            handler2.post(() -> invokeCallback(panel));
            scheduleSave();
          }
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    } else if (requestCode == 1018 && resultCode == -1 && data != null) {
      try {
        String json = data.getStringExtra("videoConfig");
        if (!TextUtils.isEmpty(json)) {
          // Read before experienceJson is replaced. It is written into the config only when
          // automation was requested.
          boolean stabilize = shouldStabilizeVideo();
          experienceJson = new JSONObject(json);
          if (automationRequested) {
            experienceJson.put("stabilizeVideo", stabilize);
          }
          scheduleSave();
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    } else if (requestCode == 1001) {
      if (resultCode == -1) {
        File file;
        // On Nougat and later the file prepared for the capture is used directly. Earlier versions
        // resolve it from the photo uri.
        if (AndroidVersions.nougatOrLater) {
          file = this.coverFile;
        } else {
          file = MediaFileUtils.getFileFromUri(o(), coverPhotoUri);
        }
        animatePreviewIn(MediaFileUtils.decodeScaledBitmap(o(), file), file);
      } else {
        // A cancelled or failed capture drops the media waiting for a cover.
        pendingMedia = null;
      }
    } else if (requestCode == 1038 && resultCode == -1 && cameraView != null) {
      Uri uri = data.getData();
      new Thread(new Runnable() {
        @Override
        public void run() {
          InputStream stream = null;
          try {
            File file = MediaFileUtils.getFileFromUri(EditorFragment.this.m(), uri);
            // Picking the camera's own output file would copy a file onto itself, so nothing is
            // copied.
            if (EditorFragment.this.cameraView.outputFile.getAbsolutePath()
                .equals(file.getAbsolutePath())) {
              // Returning here still runs the finally block, so the dialog is dismissed and the
              // preview reloaded.
              return;
            }
            ContentResolver resolver = EditorFragment.this.m().getContentResolver();
            EditorFragment.this.runIfActive((Runnable) EditorFragment.this::isDragging);
            stream = resolver.openInputStream(uri);
            MediaFileUtils.writeStream(EditorFragment.this.cameraView.outputFile, stream);
          } catch (Exception e) {
            try {
              ErrorLogger.log(e);
              if (e instanceof SecurityException) {
                String uriString = uri.toString();
                // Snapseed shares uris that can't be read; look the image up by its name.
                if (uriString != null && uriString.contains("com.google.android.apps.snapseed")) {
                  // The image is matched by its last path segment. The first stored path
                  // containing it wins, and it becomes the camera's photo.
                  String name = uri.getLastPathSegment();
                  for (String path : MediaFileUtils.listAllImagePaths(EditorFragment.this.m())) {
                    if (path.contains(name)) {
                      Uri matchUri = Uri.parse("file://" + path);
                      File match = new File(path);
                      EditorFragment.this.cameraView.photoUri = matchUri;
                      EditorFragment.this.cameraView.outputFile = match;
                      EditorFragment.this.runIfActive((Runnable) () -> applyPhoto(matchUri, match));
                      return;
                    }
                  }
                }
                // The document picker is retried only when the failed intent did not already use
                // that action, so it is retried at most once.
                if (!IntentLauncher.pickDocumentAction.equals(data.getAction())) {
                  EditorFragment.this.runIfActive((Runnable) () -> retryPicker(data));
                }
              }
            } catch (Exception e1) {
              ErrorLogger.log(e1);
              // Errors in the fallback itself are shown to the user as a toast. Errors in the copy
              // are only logged.
              EditorFragment.this.runIfActive((Runnable) () -> showError(e1));
            }
          } finally {
            if (stream != null) {
              MediaFileUtils.closeQuietly(stream);
            }
            // This runs on every path, including the early returns.
            EditorFragment.this.runIfActive((Runnable) this::finishLoading);
          }
        }

        private void applyPhoto(Uri match, File file) {
          EditorFragment.this.cameraView.setPhoto(match, file);
        }

        private void retryPicker(Intent intent) {
          Intent pickIntent = IntentLauncher.toPickDocumentIntent(intent);
          EditorFragment.this.aw().startActivityForResult(pickIntent, 1038);
        }

        private void showError(Exception e) {
          ToastUtils.showToast(EditorFragment.this.m(), e.getLocalizedMessage());
        }

        private void finishLoading() {
          EditorFragment.this.dismissBaseDialog();
          EditorFragment.this.cameraView.postDelayed(
              EditorFragment.this.cameraView::reloadPreview, 100L);
        }
      }).start();
    }
    // Cleared after every result, so a row chosen for one request never receives a later,
    // unrelated result.
    this.activeRow = null;
  }

  private static void invokeCallback(ThumbnailPanel panel) {
    panel.refreshThumbnails();
  }

  @Override
  public void onFileReady(Uri uri, File file, boolean isVideo) {
    if (file != null) {
      // Videos go to trimming for the media waiting for a cover. Images go straight to the
      // preview, and a null file shows an error instead.
      if (isVideo) {
        startVideoTrim(pendingMedia, uri, null, false);
      } else {
        animatePreviewIn(file, file);
      }
    } else {
      DialogUtils.showMessageRes(o(), R.string.gallery_image_select_error);
    }
  }

  private void setCurrentItem(JSONObject json) {
    // coverJson is set before the cover is queued and the layout switched.
    this.coverJson = json;
    queueCoverFromJson(json, json.optBoolean("isVideo"));
    setCoverLayout(true);
  }
}
