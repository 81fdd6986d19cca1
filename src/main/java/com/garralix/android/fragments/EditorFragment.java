package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionsPopupActivity;
import com.garralix.android.activities.EditorActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.GifListActivity;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.jobqueue.DeleteMediaJob;
import com.garralix.android.jobqueue.SaveCraftJob;
import com.garralix.android.language.LanguageDialogs;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.SharedObjects.CameraSupport;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftItemUtils;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CountryFlags;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.EditorSession;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ThreadUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.gcm.GcmNotifications;
import com.garralix.android.util.media.MediaCallback;
import com.garralix.android.views.AudioTrack;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.bubble.FloatingBubble;
import com.garralix.android.views.callbacks.BitmapListener;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.callbacks.PictureListener;
import com.garralix.android.views.callbacks.CameraStateListener;
import com.garralix.android.views.callbacks.VideoFinishListener;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.EditTextBody;
import com.garralix.android.views.components.EditTextBodyListener;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.holders.CollectionPlaceholderViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.CollectionItemsAdapter;
import com.garralix.android.views.lists.MediaGridAdapter;
import com.garralix.android.views.lists.UploadListAdapter;
import com.garralix.android.views.popup.AttachmentSearchPopup;
import com.garralix.android.views.popup.ItemPickerPopup;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;
import com.garralix.android.views.videotrimmer.listeners.TrimVideoListener;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.lyft.android.scissors.CraftCropView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor screen for one craft item. It handles the item's menu actions, translation, camera
 * capture into steps and the modal media list. The item's state lives in craftJson and
 * experienceJson.
 * <p>
 * Camera or gallery media go into step panels, or into capturedPanels while isBusy is set. It
 * also shows the publish popup and creates collections from the picker.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleListener, CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject> {


  private RefreshListener host;

  boolean newCraftItem;
  JSONObject craftJson;
  JSONObject coverJson;
  boolean fromCraftItem = false;
  boolean isBusy = false;
  boolean initiatedPost;

  private FrameLayout bottomBar3;
  private View rootView;
  private ModalContainerView modalContainer;
  View coverProgressContainer;
  private TextView timeText;
  private TextView materialsText;
  private CustomCameraView cameraView;
  private Toolbar toolbar;
  private RelativeLayout bottomBar;
  private RecyclerView mediaList;
  int contentWidth;
  private int coreColor;
  private int iceColor;
  private String errorMessage;
  private String stepsLabel2;
  private String sectionTitle;
  private String checkIcon;
  private String exclamationIcon;
  private String cropLabel;
  public Long parentId;
  public Long parentRootId;
  private String mediaTitle;
  private boolean isPreviewShown;
  private View themeButton;
  private View songButton;
  private View contentView;
  private View headerView2;
  private View emptyStateView;
  private int videoPosition;
  private float popupOffset;
  private View snackbarContainer;
  private View snackbarView;
  private View pageFooter;
  private View pageHeader;
  private int pageCount;
  private View actionBar;
  private int maxLines;
  private int cropMode;
  private float imageMargin;
  private int rightInset;
  private int topInset;
  private int gridSpacing;
  private int gridColumns;
  private Button resetButton;
  Button applyButton;
  private List<View> hiddenViews;

  private boolean autoSave = true;

  int maxCount = 30;

  private String cameraLabel = LocalizedStrings.getString(R.string.camera);
  private String galleryLabel = LocalizedStrings.getString(R.string.gallery);
  private String deleteLabel = LocalizedStrings.getString(R.string.delete);
  private String playVideoLabel = LocalizedStrings.getString(R.string.play_video);
  private String selectPictureLabel = LocalizedStrings.getString(R.string.select_picture_from);
  boolean advancedShown = false;
  boolean firstStart = true;

  /**
   * The craft is also handed to the activity as its pending item, but only when the host is an
   * EditorActivity.
   */
  public void setCraft(JSONObject craft) {
    this.craftJson = craft;
    if (EditorActivity.class.isInstance(getActivity())) {
      ((EditorActivity) getActivity()).setPendingItem(craftJson);
    }
  }

  public static EditorFragment newInstance(JSONObject craft) {
    return newInstance(craft, -1, -1L);
  }

  /**
   * The craft goes into the arguments and is also set at once, so getLanguage answers before the
   * view exists. A positive collectionId is preselected as the craft's board once the editor is
   * set up. displayWidth is the host's screen width; the editor measures its own content width,
   * so it is not kept.
   */
  public static EditorFragment newInstance(JSONObject craft, int displayWidth, long collectionId) {
    EditorFragment fragment = new EditorFragment();
    Bundle args = new Bundle();
    if (craft != null) {
      try {
        if (collectionId > 0) {
          craft.put("_collectionIdToSelect", collectionId);
        }
      } catch (JSONException e) {
        ErrorLogger.log(e);
      }
      CraftDataStore.putItemInBundle(args, craft);
      fragment.craftJson = craft;
      fragment.language = LocaleInfo.fromJson(craft);
    }
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * With capture mode on, the editor layout is inflated at once instead of waiting for its tab.
   */
  public void setCaptureModeEnabled(boolean enabled) {
    captureEnabled = enabled;
  }

  /**
   * Inflates the editor now if its layout was put off until its tab is shown.
   */
  public void scheduleLayout() {
    if (pendingAction != null && bottomBar3 != null) {
      Runnable action = pendingAction;
      pendingAction = null;
      bottomBar3.post(action);
    }
  }

  /**
   * Focus goes back to the main layout, so no text field opens the keyboard when the tab shows
   * again.
   */
  public void restoreFocus() {
    if (bottomBar != null) {
      bottomBar.requestFocus();
    }
  }

  /**
   * Closes the in-app camera and its modal, as a tap outside the camera does.
   */
  public void closeCamera() {
    if (cameraView != null) {
      cameraView.closeCamera();
    }
    onCameraCancelled();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initiatedPost = false;
    try {
      if (getArguments() != null) {
        Bundle b = getArguments();
        newCraftItem = b.getBoolean("newCraftItem", false);
        boolean photoReportCaptureMode = b.getBoolean("photoReportCaptureMode", false);
        boolean convertToCraftItem = b.getBoolean("convertToCraftItem", false);
        // Busy mode means photo-report capture without conversion to a craft item. In that mode
        // the toolbar and main layout are hidden and the editor section is hidden after layout.
        isBusy = photoReportCaptureMode && !convertToCraftItem;
        long pid = b.getLong("parentId", 0);
        // A missing or non-positive id leaves parentId null rather than 0. parentRootId below
        // follows the same rule.
        if (pid > 0) parentId = pid;
        long prid = b.getLong("parentRootId", 0);
        if (prid > 0) parentRootId = prid;
      }
      // If reading the arguments or this resource throws, the error is only logged and maxCount
      // keeps its default of 30.
      maxCount = ResourceUtils.getInteger(R.integer.max_len_headline);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
    if (getActivity() != null && getActivity().getWindow() != null)
      getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Auto-save is decided once, from connectivity at creation time.
    autoSave = NetworkUtils.hasConnectedNetwork(getContext());

    obtainTracker().mark("onCreateFragment");
  }

  /**
   * The host activity's startup stopwatch. A host that keeps none gets a disabled stopwatch, so
   * marks cost nothing.
   */
  Stopwatch obtainTracker() {
    if (getActivity() instanceof ToolbarProvider) {
      return ((ToolbarProvider) getActivity()).getToolbar();
    }
    return new Stopwatch();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    obtainTracker().mark("activityOpen");
    // With no activity the fragment supplies no view at all.
    if (getActivity() == null) return null;

    cameraState = ResourceUtils.getDimensionPixelSize(R.dimen.editor_toolbar_shadow_size);
    // The toolbar height, which the overlays and the modal camera keep clear of.
    overlayMargin = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);
    cardSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
    cachedCount = ResourceUtils.getDimensionPixelSize(R.dimen.direction_image_corner_radius);
    coreColor = ResourceUtils.getColor(R.color.core_craft);
    iceColor = ResourceUtils.getColor(R.color.core_ice);
    // Inside a CraftItemTabFragment the parent's locale is used. Otherwise the locale comes from
    // the craft JSON, falling back to the default when there is none.
    fromCraftItem = getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment;
    if (fromCraftItem) {
      localizer = ((CraftItemTabFragment) getParentFragment()).getLanguage();
    } else {
      if (craftJson != null) {
        localizer = LocaleInfo.fromJson(craftJson);
      } else {
        localizer = LocaleInfo.getDefault();
      }
    }
    // This must follow the locale choice above, since every label is read through localizer.
    loadStrings();

    // On tablets wider than the container, content width is capped to the container's maximum.
    if (DeviceUtils.isTabletWiderThanContainer(getContext())) {
      contentWidth = DeviceUtils.getContainerMaxWidth();
    } else {
      contentWidth = DeviceUtils.getLayoutWidthPx(getContext());
    }
    computeInsets();
    computeGridSizes();

    // bottomBar3 survives view recreation and is returned again, except in busy mode, where a
    // fresh container is built each time. In the else branch isBusy is always false.
    if (bottomBar3 == null || isBusy) {
      bottomBar3 = new FrameLayout(getContext());
      if (isBusy) {
        bottomBar3.setBackgroundColor(ResourceUtils.getColor(R.color.video_background));
        inflateLayout(inflater, savedInstanceState);
        toolbar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        // Posting defers the hide until the main layout has been attached and laid out.
        bottomBar.post(this::hideEditorSection);
      } else {
        // The editor is inflated right away only on the parent's tab 1 or when capture is enabled.
        if (fromCraftItem && ((CraftItemTabFragment) getParentFragment()).getInitialTab() == 1) {
          inflateLayout(inflater, savedInstanceState);
        } else if (captureEnabled) {
          inflateLayout(inflater, savedInstanceState);
        } else {
          // Here the editor is not inflated yet: bottomBar3 is returned empty and fills in only
          // when pendingAction is run.
          pendingAction = () -> inflateEditor(inflater, savedInstanceState);
        }
      }
    } else {
      coverProgressContainer.setVisibility(View.GONE);
      setCoverLayout(isBusy);
      setupCamera2();
      refreshModalPreview();
      bottomBar3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      // The cover layout is finally set by whether a cover exists, overriding the call above.
      setCoverLayout(coverJson != null || isBusy);

      if (host != null) {
        // isPreviewShown is set only when a host was notified.
        host.onRefresh();
        isPreviewShown = true;
      }
    }

    return bottomBar3;
  }

  private void hideEditorSection() {
    startRecording(rootView, false);
  }

  private void inflateEditor(LayoutInflater inflater, Bundle savedInstanceState) {
    inflateLayout(inflater, savedInstanceState);
  }

  private void findMainViews() {
    // Everything below needs the activity, so a detached fragment binds nothing.
    boolean attached = isAttached();
    if (!attached) return;
    bottomBar = (RelativeLayout) rootView.findViewById(R.id.main_layout);
    // The modal camera container exists only when the editor is not hosted inside a craft item.
    if (!fromCraftItem) {
      modalContainer = (ModalContainerView) rootView.findViewById(R.id.modal_camera_view);
      modalContainer.setIsEditor(attached);
    }
    setupModalContainer();
  }

  Runnable pendingAction;

  private void setupCamera2() {
    // A new camera view is built on each call, from the application context. The activity is
    // attached only while the fragment is attached.
    cameraView = new CustomCameraView(getAppContext());
    cameraView.setCameraStateListener(cameraCallbacks);
    cameraView.setOrientationListener(this);
    cameraView.setSkipVideoPreview(true);
    if (isAttached()) cameraView.setActivity(getActivity());
    cameraView.setParentFragment(this);
  }

  /**
   * The idle timer runs only while the camera is on screen.
   */
  CustomCameraView.RecordingListener cameraCallbacks = new CustomCameraView.RecordingListener() {
    @Override
    public void onShow() {
      isCameraActive = true;
      restartIdleTimer();
    }
    @Override
    public void onHide() {
      isCameraActive = false;
      cancelIdleTimer();
    }
  };

  /**
   * Created without a looper argument, so it posts to the looper of the thread that constructs the
   * fragment.
   */
  public Handler mainHandler = new Handler();
  long lastSaveTime2 = 0L;

  /**
   * Overwrites the labels the field initializers loaded with the default locale. The new board
   * hint is formatted with the application name.
   */
  public void loadStrings() {
    cameraLabel = LocalizedStrings.getLocalizedString(localizer, R.string.camera);
    galleryLabel = LocalizedStrings.getLocalizedString(localizer, R.string.gallery);
    deleteLabel = LocalizedStrings.getLocalizedString(localizer, R.string.delete);
    playVideoLabel = LocalizedStrings.getLocalizedString(localizer, R.string.play_video);
    selectPictureLabel = LocalizedStrings.getLocalizedString(localizer, R.string.select_picture_from);
    checkIcon = LocalizedStrings.getLocalizedString(localizer, R.string.icon_check);
    exclamationIcon = LocalizedStrings.getLocalizedString(localizer, R.string.icon_exclamation_circle);
    cropLabel = LocalizedStrings.getLocalizedString(localizer, R.string.craft_item_image_upload);
    errorMessage = LocalizedStrings.getLocalizedString(localizer, R.string.header_materials);
    stepsLabel2 = LocalizedStrings.getLocalizedString(localizer, R.string.header_steps);
    mediaTitle = LocalizedStrings.getLocalizedString(localizer, R.string.new_board_hint, CraftApplication.requireInstance().getConfiguration().displayName());
    viewLabel = LocalizedStrings.getLocalizedString(localizer, R.string.view);
    moveUpLabel = LocalizedStrings.getLocalizedString(localizer, R.string.move_up);
    moveDownLabel = LocalizedStrings.getLocalizedString(localizer, R.string.move_down);
    coverPhotoLabel = LocalizedStrings.getLocalizedString(localizer, R.string.cover_photo);
    completeHint = LocalizedStrings.getLocalizedString(localizer, R.string.please_complete_the_following_before_publishing);
    titleHint = LocalizedStrings.getLocalizedString(localizer, R.string.title);
    headerTitle = LocalizedStrings.getLocalizedString(localizer, R.string.header_materials);
    stepsLabel = LocalizedStrings.getLocalizedString(localizer, R.string.header_steps);
    selectBoardHint = LocalizedStrings.getLocalizedString(localizer, R.string.select_a_board);
    sectionTitle = LocalizedStrings.getLocalizedString(localizer, R.string.show_advanced);
  }

  private void inflateLayout(LayoutInflater inflater, Bundle savedInstanceState) {
    boolean attached = isAttached();
    if (attached) {
      // With attachToRoot true, inflate returns the root it attached to, so rootView ends up as
      // bottomBar3 itself and every later findViewById searches the whole container. The layout is
      // inflated with the fragment's own inflater, not the one passed in.
      rootView = getLayoutInflater().inflate(R.layout.fragment_editor, bottomBar3, attached);
      // Attachment is checked again because inflation may have taken long enough for it to change.
      if (isAttached()) {
        setupViews(inflater, savedInstanceState);
      }
    }
  }

  /**
   * Order matters here. findMainViews sets bottomBar, which bindViews reads. bindViews sets the
   * section views that setupSections collects. The locale has to be applied before the fields are
   * populated.
   */
  void setupViews(LayoutInflater inflater, Bundle savedInstanceState) {
    obtainTracker().mark("inflate");
    findMainViews();
    bindViews();
    obtainTracker().mark("setupViewsBg");
    initViews(inflater, savedInstanceState);
    bottomBar.requestFocus();
    // This flag stays set until unlockScroll clears it 600 ms later.
    scrollView.setDisableFocus(true);
    setupSections();
    if (host != null) {
      host.onRefresh();
      isPreviewShown = true;
    }
    applyLocale(localizer, true);
    bindLocale(language);
    populateFields();
    onViewsCreated();
    // Re-enable scrolling once the initial layout has settled
    scrollView.postDelayed(this::unlockScroll, 600L);
  }

  private void unlockScroll() {
    scrollView.setDisableFocus(false);
  }

  /**
   * Brings the completion score and the publish button in line with the bound craft.
   */
  private void populateFields() {
    updateCompletion();
    bindPublishState(craftJson);
  }

  /**
   * The boards list and the craft's personal boards are loaded once the views exist.
   */
  private void onViewsCreated() {
    refreshCollectionViews();
    loadPersonalFolders(true);
  }

  private void setupSections() {
    animatingViews = new ArrayList<>();
    animatingViews.add(pageFooter);
    animatingViews.add(materialsContainer);
    animatingViews.add(materialsButtons);
    animatingViews.add(pageHeader);
    animatingViews.add(directionsContainer);
    animatingViews.add(directionsButtons);
    animatingViews.add(deleteButton);
    animatingViews.add(rootView.findViewById(R.id.materials_header_spacing));
    animatingViews.add(rootView.findViewById(R.id.directions_header_spacing));
    // craftJson must be non-null here. For an item that is neither new nor a translation, the
    // sections are faded out and "newCraft" is written back explicitly as false.
    boolean newCraft = craftJson.optBoolean("newCraft", false);
    if (!newCraft && craftJson.optString("translatedFrom", null) == null) {
      fadeOutViews(newCraft, (Animator.AnimatorListener) null);
      try {
        craftJson.put("newCraft", newCraft);
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }
  }

  private void bindViews() {
    boolean attached = isAttached();
    if (!attached) return;
    bottomBar2 = rootView.findViewById(R.id.video_editor_section);
    themeButton = rootView.findViewById(R.id.btn_change_theme);
    themeButton.setOnClickListener(this::onThemeClick);
    songButton = rootView.findViewById(R.id.btn_change_song);
    songButton.setOnClickListener(this::onSongClick);
    deleteButton = (Button) rootView.findViewById(R.id.btn_publish);
    deleteButton.setOnClickListener(this::onConfirmPublishClick);
    contentContainer = (ViewGroup) rootView.findViewById(R.id.music_picker_view_container);
    contentView = rootView.findViewById(R.id.creating_video_msg_text_view);
    // The text starts hidden and fully transparent, so the first progress callback fades it in
    // from nothing.
    contentView.setVisibility(View.GONE);
    contentView.setAlpha(0f);
    coverImage = (CustomImageView) rootView.findViewById(R.id.image_view_video_editor);
    rootView.findViewById(R.id.video_editor_icon_play).setOnClickListener(this::onPlayVideoClick);

    doneLabel = (TextView) rootView.findViewById(R.id.video_editor_section_header_title);
    coverImage.setOnClickListener(this::onVideoClick);
    coverImage.applyMuteKey("editor_video_player_mute", attached);
    coverImage.setCraftMediaPlayerListener(new MediaCallback() {
      @Override
      public void onError(Throwable throwable, Uri data) {
        ViewAnimations.hide(contentView);
      }

      @Override
      public void onPrepared() {
        ViewAnimations.hide(contentView);
        // Pause playback after a short delay unless the camera is showing
        if (!isCameraVisible()) {
          postDelayed2(50L, () -> EditorFragment.this.coverImage.pausePlayback());
        }
      }

      @Override
      public void onBufferUpdate(int progress) {
        // The fade is started only once, while the view is still not visible.
        if (contentView != null && contentView.getVisibility() != View.VISIBLE)
          ViewAnimations.fadeIn(contentView);
      }

      @Override
      public void onStarted() {
      }

      @Override
      public void onPaused() {}

      @Override
      public void onReleased() {}
    });
    contentFrame = (FrameLayout) rootView.findViewById(R.id.video_trimmer_container);
    headerView2 = rootView.findViewById(R.id.advanced_container);
    emptyStateView = rootView.findViewById(R.id.header_top_spacing);
    emptyStateView.setVisibility(View.GONE);
    captionRow = rootView.findViewById(R.id.advanced_header);
    headerView2.setVisibility(View.GONE);
    captionRow.setVisibility(View.GONE);
    countLabel = (TextView) rootView.findViewById(R.id.advanced_header_title);
    counterLabel2 = (TextView) rootView.findViewById(R.id.advanced_header_icon);
    if (isAttached()) videoPosition = ScreenUtils.getDisplayMetrics(getActivity()).heightPixels;

    ingredientCountText = (TextView) rootView.findViewById(R.id.edit_photo_msg_container_text_view);
    tagLabel = (TextView) rootView.findViewById(R.id.create_collection_text_view);
    switchContainer = (View) rootView.findViewById(R.id.offline_message_container);
    materialsText = (TextView) switchContainer.findViewById(R.id.offline_message_text_view);
    coverLabel = (TextView) switchContainer.findViewById(R.id.offline_message_text_view_subtitle);
    switchContainer.setAlpha(0);
    cameraFrame = (View) rootView.findViewById(R.id.onboarding_editor_view);
    snackbarAnchor2 = (View) rootView.findViewById(R.id.snackbar_container);
    View popup = getInflater().inflate(R.layout.view_tooltip, null);
    popupLabel = (TextView) popup.findViewById(R.id.text_view_tooltip);
    popupOffset = ResourceUtils.getDimension(R.dimen.tooltip_margin_top);
    // With a null background the tooltip shows only its own layout.
    popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.setContentView(popup);
    popupWindow.setBackgroundDrawable(null);

    snackbarAnchor = (View) rootView.findViewById(R.id.tf_title_container);
    snackbarContainer = (View) rootView.findViewById(R.id.tf_subtitle_container);
    snackbarView = (View) rootView.findViewById(R.id.tf_description_container);

    pageFooter = rootView.findViewById(R.id.materials_section_header);

    // This cast needs the materials header to sit in a LinearLayout; other layout params would
    // throw ClassCastException.
    pageCount = ((LinearLayout.LayoutParams) pageFooter.getLayoutParams()).topMargin;
    pageHeader = rootView.findViewById(R.id.directions_section_header);
    highlightColor = ResourceUtils.getColor(R.color.editor_hightlight_color);
    highlightColor2 = ResourceUtils.getColor(R.color.editor_hightlight_error_color);
    actionBar = (View) bottomBar.findViewById(R.id.publish_container);
    maxLines = ResourceUtils.getColor(R.color.overlay_color);
    cropMode = ResourceUtils.getDimensionPixelSize(R.dimen.editor_edit_text_btn_remove_size);
    extraOffset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
    imageMargin = ResourceUtils.getDimension(R.dimen.spacing_medium);
    rightInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_large);
    topInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_xlarge);
    bottomInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
    gridSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_xxlarge);
    gridColumns = rightInset;
    boardPicker = rootView.findViewById(R.id.collections_container);
    boardPickerContainer = rootView.findViewById(R.id.collections_add_container);
    footerButtons = (View) rootView.findViewById(R.id.collections_add_container_form);
    resetButton = (Button) rootView.findViewById(R.id.collections_add_container_close_button);
    applyButton = (Button) rootView.findViewById(R.id.collections_add_container_save_button);
    searchField = (EditText) rootView.findViewById(R.id.collections_add_container_edit_text);
    resetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideTitleEditor();
      }
    });

    View optionalContainer = (View) rootView.findViewById(R.id.cover_layout_container);
    hiddenViews = new ArrayList<>();
    hiddenViews.add(optionalContainer);
    hiddenViews.add(snackbarAnchor);
    hiddenViews.add(snackbarContainer);
    hiddenViews.add(snackbarView);
    hiddenViews.add(materialsContainer);
    hiddenViews.add(pageFooter);
    hiddenViews.add(materialsButtons);
    hiddenViews.add(pageHeader);
    hiddenViews.add(directionsButtons);
    hiddenViews.add(boardPicker);
    hiddenViews.add(keepOfflineContainer);
    hiddenViews.add(addDirectionButton);
    hiddenViews.add(addDirectionGroupButton);
    hiddenViews.add(addMaterialButton);
    hiddenViews.add(addMaterialGroupButton);

    loadAutomations();

    // In debug builds the main layout is made unfocusable, so the requestFocus in setupViews has
    // no effect there.
    if (AppFlags.debugEnabled) {
      bottomBar.clearFocus();
      bottomBar.setFocusable(false);
    }
  }

  private void onThemeClick(View view) {
    showBoardPicker();
  }

  private void onSongClick(View view) {
    closeChooser();
  }

  private void onPlayVideoClick(View view) {
    VideoPlayerActivity.start(getContext(), craftJson, null, offlineId);
  }

  private void onVideoClick(View view) {
    coverImage.togglePlayPause();
  }

  private void closeChooser() {
    // Nothing is shown while no picker dialog exists.
    if (pickerDialog != null) {
      pickerDialog.show();
    }
  }

  LocaleInfo localizer;
  DecimalFormat numberFormat;

  Float draftDate;
  Float draftTitle;

  AnimatorSet animatorSet;

  private int cameraState;
  int cachedCount;

  private class ItemHolder {
    JSONObject json;
    View view;
  }

  class RowBase {
    EditText inputField;
    View primaryView;
    View bodyView;
    View actionView;
    View secondaryView;
    View tertiaryView;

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
     * A null view is skipped. Showing cancels any running animation and forces alpha to 1, so a
     * fade cut short never leaves the view translucent. Hiding with animate fades the view out
     * and sets it to GONE when the fade ends; without animate it is hidden at once.
     */
    public void applyVisibility(View view, boolean visible, boolean animate) {
      if (view == null) return;
      if (visible) {

        view.animate().cancel();
        view.setAlpha(1f);

        view.setVisibility(View.VISIBLE);
      } else if (animate) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            view.animate().setListener(null);
            view.setVisibility(View.GONE);
          }
        });
      } else {

        view.setVisibility(View.GONE);
      }
    }
  }

  public interface ToolbarProvider {
    Stopwatch getToolbar();
  }

  abstract class EmptyStateWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Reports "empty" on every change that leaves no text, but "not empty" only when the length is
     * exactly 1. Pasting "abc" into an empty field jumps from 0 to 3 and fires nothing.
     */
    @Override
    public void afterTextChanged(Editable s) {
      if (s != null) {
        String str = s.toString();
        if (str.length() == 0) onEmptyChanged(true);
        else if (str.length() == 1) onEmptyChanged(false);
      }
    }

    public abstract void onEmptyChanged(boolean nowEmpty);
  }

  public interface RefreshListener {
    void onRefresh();
  }

  private interface DismissListener {
    boolean onFinishDismiss();
  }

  public interface MediaClickListener {
    void onMediaClick(CardView primaryView, CustomImageView imageView, MediaItem mediaItem, JSONObject json);
  }

  public interface ActionListener {
    void onAction();
  }

  private static class ImageDragShadow extends View.DragShadowBuilder {
    private Drawable shadowDrawable;
    private int shadowWidth;
    private int shadowHeight;

    /**
     * A bitmap image is dragged as a rounded copy of itself. Anything else, including no drawable,
     * drags as a plain light-gray block.
     */
    public ImageDragShadow(CustomImageView imageView, int cornerRadius) {
      super(imageView);
      Drawable image = imageView.getDrawable();
      if (image != null && image instanceof BitmapDrawable) {
        Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
        RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), bitmap);
        round.setCornerRadius(cornerRadius);
        shadowDrawable = round;
      } else {
        shadowDrawable = new ColorDrawable(Color.LTGRAY);
      }
    }

    /**
     * Example: a 100x80 view gives a 200x160 shadow with the touch point at 100,80.
     */
    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
      // The shadow is drawn at twice the size of the dragged view
      shadowWidth = getView().getWidth() * 2;
      shadowHeight = getView().getHeight() * 2;

      shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

      shadowSize.set(shadowWidth, shadowHeight);

      // Set the position of user touch to the middle of the image
      touchPoint.set(shadowWidth / 2, shadowHeight / 2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
      // Draw the shadow on the canvas
      shadowDrawable.draw(canvas);
    }
  }

  private boolean captureEnabled;

  private class CharCountWatcher implements TextWatcher {
    int maxLength;
    TextView counterView;

    /**
     * The counter is written only after an edit, e.g. "12 / 30". With no text it reads "0 / 30".
     */
    public CharCountWatcher(TextView countView, int max) {
      counterView = countView;
      maxLength = max;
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
        counterView.setText("0" + " / " + maxLength);
      }
    }
  }

  String moveUpLabel;
  String viewLabel;

  /**
   * Does nothing until there are items to list. The dialog is built once and reused, and each
   * choice is applied with its "id" against the current audio track.
   */
  private void showBoardPicker() {
    if (selectedItems == null) return;
    maybeStopPreview();
    if (actionMode == null) {
      actionMode = DialogUtils.showThemeSelect(getActivity(), selectedItems, new DialogUtils.ThemeSelectListener() {
        @Override
        public void onThemeSelected(JSONObject object) {
          applyAudioSelection(audioTrackId, object.optString("id"));
        }
      });
    }
    if (actionMode != null) {
      actionMode.show();
    }
  }


    public long offlineId = -1;
    private int overlayMargin;
    private int extraOffset;
    private View controlsView;
    private View boardPickerContainer, boardPicker;
    Long itemId;

    JSONObject experienceJson = null;
    AttachmentSearchPopup bottomSheet;

    boolean hasCapture;

    View bottomOverlay, captureContainer;
    boolean busy;
    List<ThumbnailPanel> directionEditors = new ArrayList<>();

    List<JSONObject> selectedItems;
    int animDuration = 300;

    boolean stabilizeEnabled;

    String audioTrackId;
    Handler delayHandler = new Handler();
    public Handler uiHandler = new Handler();
    long lastSaveTime = 0;
    int pendingSelection = -1;
    float currentScale = -1;

    AnimatorSet coverAnimator;

    // Fades in dimming overlays above the drag layout and below the board picker.
    private void showOverlays() {
        openNextStep();
        for (EditorFragment.ThumbnailPanel editor : directionEditors)
            editor.feedbackView.setEnabled(false);

        // A fade still running would keep writing alpha and fight the new animator, so it is
        // cancelled first.
        if (coverAnimator != null) {
            if (coverAnimator.isRunning()) {
                coverAnimator.cancel();
            }
        }

        hideToolbar();
        clearSelection();
        if (captureContainer == null) {
            captureContainer = new View(getContext());
            captureContainer.setBackgroundResource(R.color.transparent_black_60);
        }

        if (bottomOverlay == null) {
            bottomOverlay = new View(getContext());
            bottomOverlay.setBackgroundResource(R.color.transparent_black_60);
        }

        // The single-value animators below start from the current alpha. Resetting to 0 makes
        // every show fade in from fully transparent.
        captureContainer.setAlpha(0);
        captureContainer.setVisibility(View.VISIBLE);
        bottomOverlay.setAlpha(0);
        bottomOverlay.setVisibility(View.VISIBLE);
        controlsView.setAlpha(0);
        controlsView.setVisibility(View.VISIBLE);

        // The top overlay covers everything above the drag layout, minus overlayMargin. For
        // example, a drag layout top of 400 and a margin of 16 give a height of 384.
        int timelineHeight = ViewUtils.getAbsoluteTop(directionsContainer) - overlayMargin;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, timelineHeight);
        captureContainer.setLayoutParams(params);

        // The bottom overlay reaches from overlayMargin above the board picker down to the
        // container's bottom, plus extraOffset. For example, bottom 1800, picker top 1500, margin
        // 16 and offset 8 give 324.
        int bottomHeight = bottomBar3.getBottom() - ViewUtils.getAbsoluteTop(boardPicker) + overlayMargin + extraOffset;
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottomHeight, Gravity.BOTTOM | Gravity.LEFT);
        bottomOverlay.setLayoutParams(params);
        // Adding a view that already has a parent throws, so each overlay is attached only once
        // and reused on later shows.
        if (captureContainer.getParent() == null)
            bottomBar3.addView(captureContainer);
        if (bottomOverlay.getParent() == null)
            bottomBar3.addView(bottomOverlay);

        coverAnimator = new AnimatorSet();
        coverAnimator.playTogether(ObjectAnimator.ofFloat(captureContainer, "alpha", 1),
                ObjectAnimator.ofFloat(bottomOverlay, "alpha", 1),
                ObjectAnimator.ofFloat(controlsView, "alpha", 1)
        );

        coverAnimator.setInterpolator(new AccelerateInterpolator());
        coverAnimator.setDuration(animDuration);
        coverAnimator.start();
    }

    // Fades the dimming overlays out and hides them once the animation has finished.
    private void hideOverlays() {
        openPreviousStep();
        if (coverAnimator != null) {
            if (coverAnimator.isRunning()) {
                coverAnimator.cancel();
            }
        }

        for (EditorFragment.ThumbnailPanel editor : directionEditors)
            editor.feedbackView.setEnabled(true);

        coverAnimator = new AnimatorSet();
        // Explicit start and end values make the fade-out always run from fully opaque, even if a
        // show was cancelled halfway.
        coverAnimator.playTogether(ObjectAnimator.ofFloat(captureContainer, "alpha", 1, 0),
                ObjectAnimator.ofFloat(bottomOverlay, "alpha", 1, 0),
                ObjectAnimator.ofFloat(controlsView, "alpha", 1, 0)
        );

        coverAnimator.setDuration(animDuration);
        coverAnimator.setInterpolator(new DecelerateInterpolator());
        coverAnimator.start();

        // This clears every pending callback on delayHandler, not just an earlier hide. Only the
        // latest hide then runs after rapid show/hide toggles.
        delayHandler.removeCallbacksAndMessages(null);
        // Views are set to GONE only after animDuration, so the fade-out plays before they vanish.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EditorFragment.this.scheduleHide();
                EditorFragment.this.showEditorUi();
                if (captureContainer != null)
                    captureContainer.setVisibility(View.GONE);
                if (bottomOverlay != null)
                    bottomOverlay.setVisibility(View.GONE);
                controlsView.setVisibility(View.GONE);
            }
        }, animDuration);
    }

    /**
     * Built lazily once. The ids read on the first call stay fixed for later calls, and a null
     * itemId is passed as 0.
     */
    public AttachmentSearchPopup getPanel() {
        if (bottomSheet == null) {
            long id = itemId != null ? itemId : 0;
            bottomSheet = new AttachmentSearchPopup(getContext(), rootView, id, offlineId);
            bottomSheet.setCancelable(false);
            bottomSheet.updateStrings(localizer);
        }
        return bottomSheet;
    }

    /**
     * Stabilisation is on by default. It is off only when experienceJson holds a false
     * "stabilizeVideo" value.
     */
    public boolean shouldStabilizeVideo() {
        if (experienceJson == null)
            return true;
        return experienceJson.optBoolean("stabilizeVideo", true);
    }

    ViewUtils.SurfaceCallback layoutCallback;
    boolean dragging;
    long collectionIdToSelect;
    boolean editingExisting;
    View loadingView;
    View addIngredientsButton;
    List<JSONObject> itemList;
    String statusText;
    boolean notifyScrollIdle;
    int rowsBottomSpacing;
    boolean hideMenu;
    private TextView addMaterialTextView;
    private TextView addDirectionTextView;
    private TextView collectionTitleTextView;
    private TextView syncOnlyWifiTextView;
    private TextView statusTextView;
    private Button publishButton;
    private TextView writeStepTextView;
    private TextView coverPhotoHintTextView;
    private TextView toolbarTitleTextView;
    private int toolbarElevation;
    View menuIcon;
    private TextView messageTextView;
    boolean pendingScroll;
    private View mainDivider;
    private TextView addIngredientsTextView;
    private TextView recordStepTextView;
    private TextView materialsHeaderTitle;
    private TextView directionsHeaderTitle;
    private TextView addMaterialGroupTextView;
    private TextView addDirectionGroupTextView;
    private RelativeLayout rootLayout;
    private int toolbarOffset;
    private TextView saveIcon;
    Long collectionId;
    private String userId;
    JSONObject originalCraftJson;
    private View addDirectionRecordButton;
    private String draftId;
    private ViewStub userGalleryStub;
    private View coverPhotoIcons;
    private View coverPhotoTouchFeedback;
    private View cameraIcon;
    private View contentLayout;
    private int buttonPaddingVertical;
    private int buttonPaddingHorizontal;
    private int cropInnerPadding;
    private int dragPlaceholderWidth;
    private int dragPlaceholderHeight;
    private int dangerColor;
    private int successColor;
    private EditText titleEditText;
    private EditText subtitleEditText;
    private EditText descriptionEditText;
    private ObservableScrollView scrollView;
    private CustomDragLinearLayout materialsContainer;
    private CustomDragLinearLayout directionsContainer;
    private View materialsButtons;
    private View directionsButtons;
    private int scrollY;
    private FrameLayout coverPhotoContainer;
    private FrameLayout coverPhotoPreviewContainer;
    TextView coverProgressText;
    ProgressBar coverProgressBar;
    private View addMaterialButton;
    private View addMaterialGroupButton;
    private View addDirectionButton;
    private View addDirectionGroupButton;
    private View addDirectionPictureButton;
    private CustomImageView coverPhoto;
    private int dragHighlightColor;
    private IconTextView coverPhotoCheck;
    private IconTextView titleCheck;
    private IconTextView materialsCheck;
    private IconTextView directionsCheck;
    private IconTextView collectionsCheck;
    private int checkColor;
    private List<IconTextView> checkIcons;
    private int checkErrorColor;
    private View publishSection;
    private View collectionsSection;
    private ViewStub galleryStub;
    private View materialsSection;
    private Button addButton;
    private ViewStub publishMessageStub;
    private Spring spring;
    private View dragPlaceholder;
    private FrameLayout scrollContent;
    private View editPhotoMessage;
    private View titleSection;
    private View subtitleSection;
    private View descriptionSection;
    private List<View> sectionViews;
    private int cropSize;
    private ThumbnailPanel pendingDirection;
    private VideoView coverVideo;
    private View keepOfflineContainer;
    /**
     * -1 means the start time has not been recorded yet.
     */
    public long startTime = -1L;
    private int toolbarTranslation = 0;
    private int lastScrollY = 0;
    private List<MaterialRow> materialRows = new ArrayList<>();
    /**
     * -1 means no top padding was supplied.
     */
    private int topPadding = -1;
    boolean initialized = false;
    private SpringSystem springSystem = SpringSystem.create();
    boolean firstLoad = true;
    /**
     * Both handlers post to the thread that created the fragment.
     */
    Handler handler = new Handler();
    long lastUpdateTime = 0L;
    LocaleInfo locale;

    public static class ItemHolderPlaceholder {
    }

    /**
     * Looks up and wires the editor views, loads the craft from the arguments, the host fragment
     * or local storage, and applies layout, locale and section state. rootView, modalContainer,
     * addButton, loadingView and rootLayout are read but not assigned here, so they must be set
     * before this runs.
     */
    private void initViews(LayoutInflater inflater, Bundle savedInstanceState) {
        prepareViews();
        rowsBottomSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.editor_rows_bottom_spacing);
        rootView.findViewById(R.id.button_record_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordStep(true);
            }
        });
        writeStepTextView = (TextView) rootView.findViewById(R.id.button_write_step_step_text_view);
        recordStepTextView = (TextView) rootView.findViewById(R.id.button_record_step_text_view);
        addIngredientsTextView = (TextView) rootView.findViewById(R.id.button_add_ingredients_text_view);
        materialsHeaderTitle = (TextView) rootView.findViewById(R.id.materials_section_header_title);
        directionsHeaderTitle = (TextView) rootView.findViewById(R.id.directions_section_header_title);
        addMaterialGroupTextView = (TextView) rootView.findViewById(R.id.btn_add_material_group_text_view);
        addDirectionGroupTextView = (TextView) rootView.findViewById(R.id.btn_add_direction_group_text_view);
        addMaterialTextView = (TextView) rootView.findViewById(R.id.btn_add_material_text_view);
        addDirectionTextView = (TextView) rootView.findViewById(R.id.btn_add_direction_text_view);
        collectionTitleTextView = (TextView) rootView.findViewById(R.id.collection_title);
        syncOnlyWifiTextView = (TextView) rootView.findViewById(R.id.sync_only_wifi_text_view);
        rootView.findViewById(R.id.button_write_new_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The step buttons are hidden first, and the new direction is added only after the
                // sections have finished animating in.
                setStepButtonsVisible(false, false);
                fadeOutViews(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addBlankDirection(true, false);
                    }
                });
            }
        });
        mainDivider = rootView.findViewById(R.id.main_layout_divider);
        toolbar = fromCraftItem ? ((CraftItemTabFragment) getParentFragment()).getToolbar() : (Toolbar) rootView.findViewById(R.id.toolbar);
        // Elevation starts at 0 and is raised by the scroll listener as content scrolls under the
        // toolbar.
        ViewCompat.setElevation(toolbar, 0.0F);
        toolbarTitleTextView = (TextView) rootView.findViewById(R.id.toolbar_title_text_view);
        toolbarTitleTextView.setVisibility(View.GONE);
        menuIcon = toolbar.findViewById(R.id.toolbar_icon_menu);
        View menuAnchor = rootView.findViewById(R.id.toolbar_icon_menu_anchor_view);
        menuIcon.setOnClickListener(clicked -> showEditorMenu(menuAnchor, clicked));
        if (hideMenu) {
            menuIcon.setVisibility(View.GONE);
        } else {
            menuIcon.setVisibility(View.VISIBLE);
        }
        saveIcon = (TextView) toolbar.findViewById(R.id.toolbar_icon_save);
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDelayed(true);
            }
        });
        sectionViews = new ArrayList<>();
        checkIcons = new ArrayList<>();
        autoSaveSwitch = (SwitchCompat) rootView.findViewById(R.id.offline_switch);
        boolean keepOffline = SessionManager.getInstance().isSyncOnlyOnWifi();
        autoSaveSwitch.setChecked(keepOffline);
        autoSaveSwitch.setOnCheckedChangeListener((button, isChecked) -> onSyncSwitchChanged(button, isChecked));
        // The offline info is refreshed 400 ms after setup, not right away.
        postDelayed2(400L, (Runnable) () -> updateOfflineInfo());
        coverVideo = (VideoView) rootView.findViewById(R.id.cover_video);
        int maxTitleLength = ResourceUtils.getInteger(R.integer.max_len_title);
        int maxDescriptionLength = ResourceUtils.getInteger(R.integer.max_len_description);
        int maxStoryLength = ResourceUtils.getInteger(R.integer.max_len_recipe_story);
        titleEditText = (EditText) rootView.findViewById(R.id.tf_title);
        TextView titleCounter = (TextView) rootView.findViewById(R.id.tf_title_counter);
        titleEditText.addTextChangedListener(new CharCountWatcher(titleCounter, maxTitleLength));
        titleEditText.addTextChangedListener(new TextWatcher() {
            // When embedded in a craft item, the title goes to the host fragment. Otherwise the fragment's own
            // toolbar title is updated, if it exists.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (fromCraftItem) {
                    ((CraftItemTabFragment) getParentFragment()).updateSearchResults(titleEditText.getText().toString());
                } else if (toolbarTitleTextView != null) {
                    updateTitle();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        subtitleEditText = (EditText) rootView.findViewById(R.id.tf_subtitle);
        TextView subtitleCounter = (TextView) rootView.findViewById(R.id.tf_subtitle_counter);
        subtitleEditText.addTextChangedListener(new CharCountWatcher(subtitleCounter, maxDescriptionLength));
        descriptionEditText = (EditText) rootView.findViewById(R.id.tf_description);
        TextView descriptionCounter = (TextView) rootView.findViewById(R.id.tf_description_counter);
        descriptionEditText.addTextChangedListener(new CharCountWatcher(descriptionCounter, maxStoryLength));
        coverPhotoCheck = (IconTextView) rootView.findViewById(R.id.icon_check_cover_photo);
        coverPhotoCheck.setVisibility(View.GONE);
        materialsCheck = (IconTextView) rootView.findViewById(R.id.icon_check_materials);
        materialsCheck.setVisibility(View.GONE);
        titleCheck = (IconTextView) rootView.findViewById(R.id.icon_check_title);
        titleCheck.setVisibility(View.GONE);
        directionsCheck = (IconTextView) rootView.findViewById(R.id.icon_check_direction);
        directionsCheck.setVisibility(View.GONE);
        collectionsCheck = (IconTextView) rootView.findViewById(R.id.icon_check_collections);
        collectionsCheck.setVisibility(View.GONE);
        checkColor = ResourceUtils.getColor(R.color.form_check_color);
        dangerColor = ResourceUtils.getColor(R.color.danger);
        successColor = ResourceUtils.getColor(R.color.success);
        checkErrorColor = ResourceUtils.getColor(R.color.form_check_color_error);
        coverPhotoIcons = rootView.findViewById(R.id.cover_photo_icons_container);
        coverPhotoTouchFeedback = rootView.findViewById(R.id.cover_photo_icons_container_touch_feedback);
        cameraIcon = rootView.findViewById(R.id.icon_camera);
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.content_scroll_view);
        scrollView.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            // One instance, so a pending idle callback can be cancelled before posting again
            private final Runnable scrollIdleRunnable = () -> updateCameraState();

            @Override
            public void onScrolled(int scroll, int deltaY) {
                // While a row is being dragged, the drag layout scrolls this container itself, so
                // these scroll events must not move the toolbar.
                if (dragging) {
                    return;
                }
                scrollY = scrollView.getScrollY();
                // Slide the toolbar (or the host's toolbar) out while scrolling down and back in while scrolling up
                if (fromCraftItem && scrollY <= 0 || !fromCraftItem && scrollY <= toolbarOffset) {
                    lastScrollY = scrollY;
                    if (fromCraftItem) {
                        ((CraftItemTabFragment) getParentFragment()).onScrollOffset(scrollY, 0.0F);
                    } else {
                        toolbar.setTranslationY(0.0F);
                        toolbarTranslation = 0;
                    }
                } else if (fromCraftItem) {
                    // The translation is clamped to 0..toolbarOffset before it is applied, and the
                    // delta is added after. The applied value therefore trails by one event: with
                    // offset 100, translation 90 and deltaY 30, the toolbar moves to -90, the
                    // value becomes 120, and the next event clamps it to 100.
                    if (toolbarTranslation > toolbarOffset) {
                        toolbarTranslation = toolbarOffset;
                    } else if (toolbarTranslation < 0) {
                        toolbarTranslation = 0;
                    }
                    if (fromCraftItem) {
                        ((CraftItemTabFragment) getParentFragment()).onScrollOffset(scrollY, -toolbarTranslation);
                    } else {
                        toolbar.setTranslationY(-toolbarTranslation);
                    }
                    // The delta is added only while the toolbar can still move that way: down
                    // while not fully hidden, up while not fully shown.
                    if (toolbarTranslation < toolbarOffset && deltaY > 0 || toolbarTranslation > 0 && deltaY < 0) {
                        toolbarTranslation = toolbarTranslation + deltaY;
                    }
                } else {
                    if (toolbarTranslation > toolbarOffset) {
                        toolbarTranslation = toolbarOffset;
                    } else if (toolbarTranslation < 0) {
                        toolbarTranslation = 0;
                    }
                    toolbar.setTranslationY(-toolbarTranslation);
                    if (toolbarTranslation < toolbarOffset && deltaY > 0 || toolbarTranslation > 0 && deltaY < 0) {
                        toolbarTranslation = toolbarTranslation + deltaY;
                    }
                }
                if (!fromCraftItem) {
                    // Toolbar elevation grows with the scroll position up to the toolbar offset
                    float elevation = (scrollY >= 0
                            ? scrollY >= 0 && scrollY < toolbarOffset ? (float) scrollY / toolbarOffset : 1.0F : 0.0F)
                            * toolbarElevation;
                    // Elevation is set only when it changes, which avoids redundant view updates
                    // on every scroll event.
                    if (elevation != ViewCompat.getElevation(toolbar)) {
                        ViewCompat.setElevation(toolbar, elevation);
                    }
                }
                onScrollPositionChanged(scrollY);
                lastScrollY = scrollY;
                // Debounce: each scroll event cancels the pending idle call, so onScrollIdle runs
                // once, 60 ms after the last event.
                if (notifyScrollIdle) {
                    scrollView.removeCallbacks(scrollIdleRunnable);
                    scrollView.postDelayed(scrollIdleRunnable, 60L);
                }
            }
        });
        // Touching a row moves focus to the root layout and hides the keyboard, so no text field
        // stays in edit mode during a drag.
        CustomDragLinearLayout.Listener dragListener = new CustomDragLinearLayout.Listener() {
            @Override
            public void onItemTouched() {
                rootLayout.requestFocus();
                InputMethodUtils.hideKeyboard(getActivity());
            }
        };
        directionsContainer = (CustomDragLinearLayout) rootView.findViewById(R.id.directions_container);
        directionsContainer.setContainerScrollView(scrollView);
        directionsContainer.setCustomDragLinearLayoutListener(dragListener);
        directionsContainer.setOnViewSwapListener(new CustomDragLinearLayout.OnViewSwapListener() {
            // The swap listener turns a whole drag into one move: fromIndex keeps the row's
            // position before its first swap, and toIndex follows each later swap. A drag from 0
            // that swaps to 1 and then to 2 ends as a single move from 0 to 2.
            int fromIndex = -1;
            int toIndex = -1;

            @Override
            public void onViewSwap(View view, int from, View otherView, int to) {
                if (fromIndex == -1) {
                    fromIndex = from;
                }
                toIndex = to;
            }

            @Override
            public void onDragStarted() {
                dragging = true;
                EditorFragment.this.onRowDragStarted();
            }

            @Override
            public void onDragFinished() {
                dragging = false;
                EditorFragment.this.onRowDragFinished();
                // The row list is reordered only if a swap happened, so a drag that ends where it
                // began leaves the list as it was. Both indexes go back to -1 so the next drag
                // starts fresh.
                if (fromIndex != -1 && toIndex != -1) {
                    ThumbnailPanel row = directionEditors.get(fromIndex);
                    directionEditors.remove(fromIndex);
                    directionEditors.add(toIndex, row);
                    // The new order must be applied to directionEditors before renumbering, or the
                    // step numbers will follow the old order.
                    renumberSteps();
                    onRowsChanged();
                    fromIndex = -1;
                    toIndex = -1;
                }
            }
        });
        materialsContainer = (CustomDragLinearLayout) rootView.findViewById(R.id.materials_container);
        materialsContainer.setContainerScrollView(scrollView);
        materialsContainer.setCustomDragLinearLayoutListener(dragListener);
        materialsContainer.setOnViewSwapListener(new CustomDragLinearLayout.OnViewSwapListener() {
            // Same single-move tracking as for directions. Material rows get no renumbering after
            // a move.
            int fromIndex = -1;
            int toIndex = -1;

            @Override
            public void onViewSwap(View view, int from, View otherView, int to) {
                if (fromIndex == -1) {
                    fromIndex = from;
                }
                toIndex = to;
            }

            @Override
            public void onDragStarted() {
                dragging = true;
                EditorFragment.this.onRowDragStarted();
            }

            @Override
            public void onDragFinished() {
                dragging = false;
                EditorFragment.this.onRowDragFinished();
                if (fromIndex != -1 && toIndex != -1) {
                    MaterialRow row = materialRows.get(fromIndex);
                    materialRows.remove(fromIndex);
                    materialRows.add(toIndex, row);
                    onRowsChanged();
                    fromIndex = -1;
                    toIndex = -1;
                }
            }
        });
        coverPhotoContainer = (FrameLayout) rootView.findViewById(R.id.cover_photo_container);
        coverPhotoPreviewContainer = (FrameLayout) rootView.findViewById(R.id.cover_photo_preview_container);
        coverPhoto = (CustomImageView) rootView.findViewById(R.id.cover_photo);
        coverPhoto.setControlsVisible(false, false);
        coverPhoto.setVideoAutoPlayable(false);
        coverPhotoHintTextView = (TextView) rootView.findViewById(R.id.cover_photo_hint_text_view);
        coverProgressContainer = rootView.findViewById(R.id.cover_photo_progress_container);
        coverProgressText = (TextView) rootView.findViewById(R.id.cover_photo_progress_text_view);
        coverProgressBar = (ProgressBar) rootView.findViewById(R.id.cover_photo_progress_bar);
        materialsButtons = rootView.findViewById(R.id.materials_section_buttons_container);
        addMaterialButton = rootView.findViewById(R.id.btn_add_material);
        addMaterialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMaterialFocused(true);
            }
        });
        addMaterialGroupButton = rootView.findViewById(R.id.btn_add_material_group);
        addMaterialGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBlankMaterial(true);
            }
        });
        directionsButtons = rootView.findViewById(R.id.directions_section_buttons_container);
        addDirectionRecordButton = rootView.findViewById(R.id.btn_add_direction_record);
        // Recording a direction is offered only on devices with Lollipop features, and the button
        // is hidden elsewhere.
        if (AndroidVersions.hasLollipopFeatures()) {
            addDirectionRecordButton.setOnClickListener(view -> onAddDirectionRecordClick(view));
        } else {
            addDirectionRecordButton.setVisibility(View.GONE);
        }
        addDirectionPictureButton = directionsButtons.findViewById(R.id.btn_add_direction_picture);
        addDirectionPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBlankDirection(true, true);
            }
        });
        addDirectionButton = directionsButtons.findViewById(R.id.btn_add_direction);
        addDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBlankDirection(true, false);
            }
        });
        if (isRtl()) {
            // Before API 19 right-to-left layouts need the mirrored backgrounds
            if (AndroidVersions.isSdkAtLeast(19)) {
                addDirectionButton.setBackgroundResource(R.drawable.button_accent_add_direction);
                addDirectionPictureButton.setBackgroundResource(R.drawable.button_accent_add_direction_photo);
            } else {
                addDirectionButton.setBackgroundResource(R.drawable.button_accent_add_direction_rtl);
                addDirectionPictureButton.setBackgroundResource(R.drawable.button_accent_add_direction_photo_rtl);
            }
        } else {
            addDirectionButton.setBackgroundResource(R.drawable.button_accent_add_direction);
            addDirectionPictureButton.setBackgroundResource(R.drawable.button_accent_add_direction_photo);
        }
        int minButtonWidth = ResourceUtils.getDimensionPixelSize(R.dimen.min_editor_button_width);
        if (Build.VERSION.SDK_INT > 15) {
            // One-shot: the modal container is laid out once and then hidden. On SDK 15 and below
            // neither listener is registered, so buttons keep their natural widths.
            modalContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewUtils.removeGlobalLayoutListener(modalContainer, this);
                    modalContainer.setVisibility(View.GONE);
                }
            });
            addMaterialButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // This listener stays registered across layouts until loading is finished and
                    // the button is visible, because widths measured earlier would be wrong. After
                    // the first measurement that counts, it removes itself.
                    if (addMaterialButton != null && loadingView.getVisibility() == View.GONE && addMaterialButton.getVisibility() == View.VISIBLE) {
                        ViewUtils.removeGlobalLayoutListener(addMaterialButton, this);
                        // Give the section buttons a common width, based on the widest of them
                        int spacing = ScreenUtils.dpToPx(getContext(), 1);
                        int photoButtonWidth = ResourceUtils.getDimensionPixelOffset(R.dimen.min_editor_button_width_direction_photo);
                        int width = addDirectionButton.getWidth() + photoButtonWidth + spacing;
                        int materialWidth = addMaterialButton.getWidth();
                        int addWidth = addButton.getWidth();
                        int materialLines = addMaterialTextView.getLineCount();
                        int directionLines = addDirectionTextView.getLineCount();
                        int minWidth = minButtonWidth;
                        // Example with spacing 3, photo button 48 and direction button 200: width
                        // is 251. With material 240, add 230 and a minimum of 120, no branch
                        // applies and 251 is kept.
                        if (addWidth < minWidth && materialWidth < minWidth && width < minWidth) {
                            width = minWidth;
                        } else if (addWidth > materialWidth && addWidth > width) {
                            width = addWidth;
                        } else if (materialWidth > width) {
                            width = materialWidth;
                        } else if (width <= materialWidth) {
                            // This branch is reached only when width and materialWidth are equal.
                            width = minButtonWidth;
                        }
                        // The direction button shares the row with the photo button, so the photo
                        // width plus spacing is subtracted, twice when the direction label wraps.
                        // From 251 that gives 200 on one line and 149 on two.
                        int directionWidth = width - (directionLines > 1 ? 2 : 1) * (photoButtonWidth + spacing);
                        addDirectionButton.setMinimumWidth(directionWidth);
                        addMaterialButton.setMinimumWidth(width);
                        addButton.setMinimumWidth(width);
                        addDirectionButton.getLayoutParams().width = directionWidth;
                        addMaterialButton.getLayoutParams().width = width;
                        addButton.getLayoutParams().width = width;
                        // -1 is MATCH_PARENT, so the labels fill the buttons that were just
                        // widened.
                        addMaterialTextView.getLayoutParams().width = -1;
                        addDirectionTextView.getLayoutParams().width = -1;
                        if (materialLines > 1 || directionLines > 1) {
                            addMaterialButton.setPadding(buttonPaddingHorizontal, buttonPaddingVertical, buttonPaddingHorizontal, buttonPaddingVertical);
                            addDirectionButton.setPadding(buttonPaddingHorizontal, buttonPaddingVertical, buttonPaddingHorizontal, buttonPaddingVertical);
                        }
                    }
                }
            });
        }
        obtainTracker().mark("initOther");
        addDirectionGroupButton = rootView.findViewById(R.id.btn_add_direction_group);
        addDirectionGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBlankDirectionGroup();
            }
        });
        obtainTracker().mark("initWatcher");
        addButton.setOnClickListener(view -> onAddButtonClick(view));
        setupCamera2();
        obtainTracker().mark("setupCamera");
        userId = BroadcastManagerHelper.getCurrentUserId();
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            // A JSON string argument wins over the craft object. When embedded, the object comes
            // from the host fragment and not from the arguments.
            String craftJsonString = arguments.getString("EditorFragment.JSON_CRAFT_ITEM", null);
            JSONObject craftObject;
            if (fromCraftItem) {
                craftObject = ((CraftItemTabFragment) getParentFragment()).getCraftItem();
            } else {
                craftObject = CraftDataStore.getItemFromBundle(arguments);
            }
            // With no craft given, this is a new craft and the toolbar menu stays hidden.
            if (craftJsonString == null && craftObject == null) {
                menuIcon.setVisibility(View.GONE);
            } else {
                try {
                    if (craftJsonString != null) {
                        setCraft(new JSONObject(craftJsonString));
                    } else if (craftObject != null) {
                        setCraft(craftObject);
                    }
                    obtainTracker().mark("parseJson");
                    long craftId = craftJson.optLong("id", -1L);
                    // Only positive ids are looked up locally. A missing id reads as -1 and skips
                    // the lookup.
                    if (craftId > 0L) {
                        // Prefer the locally stored copy of the craft when there is one
                        SessionManager dataStore = SessionManager.getInstance();
                        if (dataStore.getItemByRemoteId(craftId) != null) {
                            JSONObject offlineCraft = dataStore.getItemByRemoteId(craftId);
                            if (offlineCraft != null) {
                                setCraft(offlineCraft);
                            }
                        }
                    }
                    bindItem(craftJson, true);
                    obtainTracker().mark("setJsonObject");
                    menuIcon.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    Log.e("craft", "error loading json " + craftJsonString, e);
                }
            }
            this.topPadding = arguments.getInt("scrollViewTopPadding", -1);
            toolbarOffset = this.topPadding;
            try {
                if (craftJson != null) {
                    // The collection to preselect is read once and then reset to 0 in the craft
                    // JSON, so a later read of the same object does not select it again.
                    this.collectionIdToSelect = craftJson.optLong("_collectionIdToSelect", 0L);
                    craftJson.put("_collectionIdToSelect", 0);
                }
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
        }
        // When embedded, the host's top padding replaces the value from the arguments. A
        // topPadding of -1 means none was given, and toolbarOffset keeps its current value.
        if (fromCraftItem) {
            this.topPadding = ((CraftItemTabFragment) getParentFragment()).getHeaderHeight();
            toolbarOffset = this.topPadding;
        } else if (this.topPadding != -1) {
            toolbarOffset = this.topPadding;
        }
        // Reached when there were no arguments, when neither argument held a craft, or when
        // loading failed before a craft was set. The "newCraft" flag marks the empty craft.
        if (craftJson == null) {
            setCraft(new JSONObject());
            try {
                craftJson.put("newCraft", true);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        // The start time is taken only on a first creation. It is not taken when the fragment is
        // restored, or when startTime was already set.
        if (startTime <= 0L && savedInstanceState == null) {
            startTime = System.currentTimeMillis();
        }
        if (this.locale == null) {
            this.locale = LocaleInfo.getDefault();
        }
        contentLayout = rootView.findViewById(R.id.content_layout);
        if (this.topPadding != -1) {
            contentLayout.setPadding(0, this.topPadding, 0, 0);
        }
        List<LocaleInfo> locales = LocaleInfo.getAll();
        locales.remove(this.locale);
        locales.add(0, this.locale);
        new EditTextBinding(titleEditText, titleCheck, null);
        new EditTextBinding(subtitleEditText, null, null);
        new EditTextBinding(descriptionEditText, null, null);
        cropInnerPadding = ResourceUtils.getDimensionPixelSize(R.dimen.crop_view_inner_padding);
        // Example: contentWidth 1080 and inner padding 24 give a crop size of 1032, so
        // contentWidth must be known before this point.
        cropSize = contentWidth - cropInnerPadding * 2;
        galleryStub = (ViewStub) rootView.findViewById(R.id.view_editor_gallery_container_stub);
        userGalleryStub = (ViewStub) rootView.findViewById(R.id.view_editor_user_gallery_container_stub);
        spring = springSystem.createSpring();
        // The spring starts at rest at 0. Its value becomes the X and Y scale of popupFooter, and
        // updates are skipped while popupFooter is null.
        spring.setCurrentValue(0.0).setAtRest();
        spring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(Spring updated) {
                if (popupFooter != null) {
                    popupFooter.setScaleX((float) updated.getCurrentValue());
                    popupFooter.setScaleY((float) updated.getCurrentValue());
                }
            }

            @Override
            public void onSpringAtRest(Spring updated) {
            }

            @Override
            public void onSpringActivate(Spring updated) {
            }

            @Override
            public void onSpringEndStateChange(Spring updated) {
            }
        });
        publishMessageStub = (ViewStub) rootView.findViewById(R.id.publish_message_container_stub);
        keepOfflineContainer = rootView.findViewById(R.id.keep_offline_container);
        // The order of this list is the order in which the sections are handled as a group.
        sectionViews.add(coverPhotoContainer);
        sectionViews.add(titleSection);
        sectionViews.add(subtitleSection);
        sectionViews.add(descriptionSection);
        sectionViews.add(materialsSection);
        sectionViews.add(materialsButtons);
        sectionViews.add(directionsButtons);
        sectionViews.add(keepOfflineContainer);
        sectionViews.add(collectionsSection);
        sectionViews.add(publishSection);
        updateSections();
        coverPhotoTouchFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With Lollipop features the media picker opens at once. Older versions first show
                // a dialog whose second choice clears pendingDirection and refreshes the cover.
                if (AndroidVersions.hasLollipopFeatures()) {
                    enableCoverEditing();
                } else {
                    DialogUtils.showPhotoPicker(getContext(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    enableCoverEditing();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingDirection = null;
                                    startCameraCapture();
                                }
                            });
                }
            }
        });
        coverPhoto.setOnClickListener(coverClickListener);
        scrollContent = (FrameLayout) rootView.findViewById(R.id.content_scroll_view_inner);
        updateCoverPhoto(false);
        obtainTracker().mark("initMore");
        ErrorLogger.log("EditorFragment - " + obtainTracker().toString());
        // The flag is set after the craft is bound and the sections are updated. The drag
        // placeholder and the later steps still run after it.
        initialized = true;
        dragHighlightColor = ResourceUtils.getColor(R.color.drag_container_hightlight_color);
        dragPlaceholder = new View(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dragPlaceholderWidth, dragPlaceholderHeight);
        params.setMargins(0, 0, cardSpacing, 0);
        dragPlaceholder.setLayoutParams(params);
        dragPlaceholder.setBackgroundResource(R.drawable.direction_media_drag_placeholder_bg);
        editPhotoMessage = rootView.findViewById(R.id.edit_photo_msg_container);
        long collectionToSelect = this.collectionIdToSelect;
        // The preselected collection is applied only if none is chosen yet. Setting it to -1 marks
        // it as used.
        if (collectionToSelect > 0L && collectionId == null) {
            toggleItemToBoard(CollectionCache.findCollection(Long.valueOf(collectionToSelect)), -1);
            this.collectionIdToSelect = -1L;
        }
        // A craft counts as existing when it came with an original copy or has local changes.
        if (originalCraftJson != null || hasLocalChanges()) {
            editingExisting = true;
        }
        if (this.locale != null) {
            applyLocale(this.locale);
        }
        addIngredientsButton = rootView.findViewById(R.id.button_add_ingredients);
        addIngredientsButton.setOnClickListener(new View.OnClickListener() {
            // A direction is added at once, but the material only after the sections have finished
            // animating in.
            @Override
            public void onClick(View view) {
                addBlankDirection(false, false);
                fadeOutViews(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addMaterialFocused(true);
                    }
                });
            }
        });
    }

    /**
     * Looks up the views and sizes that initViews reads but does not assign. bindViews has run by
     * now, so rootView and bottomBar are set.
     */
    private void prepareViews() {
        rootLayout = bottomBar;
        loadingView = rootView.findViewById(R.id.loading_view);
        addButton = (Button) rootView.findViewById(R.id.btn_add_collection);
        titleSection = rootView.findViewById(R.id.tf_title_container);
        subtitleSection = rootView.findViewById(R.id.tf_subtitle_container);
        descriptionSection = rootView.findViewById(R.id.tf_description_container);
        materialsSection = rootView.findViewById(R.id.materials_section_header);
        collectionsSection = rootView.findViewById(R.id.collections_container);
        publishSection = bottomBar.findViewById(R.id.publish_container);
        toolbarElevation = ResourceUtils.getDimensionPixelSize(R.dimen.editor_toolbar_shadow_size);
        buttonPaddingHorizontal = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_medium);
        buttonPaddingVertical = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        controlsView = rootView.findViewById(R.id.media_drag_controls);
        // The drag placeholder takes the place of one media card, so it has a card's size.
        dragPlaceholderWidth = cardWidth;
        dragPlaceholderHeight = cardHeight;
    }

    /**
     * Records a new step from the empty-editor buttons: the buttons go away and the camera opens
     * once the sections are shown.
     */
    private void recordStep(boolean animate) {
        setStepButtonsVisible(false, animate);
        fadeOutViews(true, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                startRecording(addDirectionRecordButton, false);
            }
        });
    }

    /**
     * Shows or hides the empty-editor buttons (write a step, record a step, add materials), which
     * sit in cameraFrame.
     */
    private void setStepButtonsVisible(boolean visible, boolean animate) {
        if (visible) {
            cameraFrame.setAlpha(1f);
            cameraFrame.setVisibility(View.VISIBLE);
        } else if (animate) {
            ViewAnimations.fadeOut(cameraFrame);
        } else {
            cameraFrame.setVisibility(View.GONE);
        }
    }

    /**
     * The cover preview stops as soon as the cover is no longer fully on screen.
     */
    private void onScrollPositionChanged(int scrollY) {
        if (coverImage != null && !isPickerOnScreen()) {
            maybeStopPreview();
        }
    }

    /**
     * The cover preview is paused while a row is dragged and resumed afterwards.
     */
    private void onRowDragStarted() {
        maybeStopPreview();
    }

    private void onRowDragFinished() {
        maybeStartPreview();
    }

    /**
     * A new row order is saved like any other edit.
     */
    private void onRowsChanged() {
        scheduleSave();
    }

    /**
     * Right-to-left when the editor's language is written right to left, such as Arabic or Hebrew.
     */
    private boolean isRtl() {
        return localizer != null && localizer.isRtl();
    }

    /**
     * Opens the form for a new board.
     */
    private void onAddButtonClick(View view) {
        showTitleEditor(false);
    }

    /**
     * Every editor section is shown, in the order of sectionViews.
     */
    private void updateSections() {
        for (View section : sectionViews) {
            if (section != null) {
                section.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Without a cover the hint shows in its place, and the cover area takes its collapsed layout.
     */
    private void updateCoverPhoto(boolean animate) {
        boolean withCover = coverJson != null;
        if (coverPhotoHintTextView != null) {
            coverPhotoHintTextView.setVisibility(withCover ? View.GONE : View.VISIBLE);
        }
        setCoverLayout(withCover);
    }

    /**
     * Tapping the cover offers a new photo from the camera or the gallery, or removing it.
     */
    private View.OnClickListener coverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogUtils.showPhotoPickerWithOptions(getContext(), coverJson != null,
                    (dialog, which) -> enableCoverEditing(),
                    (dialog, which) -> startCameraCapture(),
                    (dialog, which) -> removeCover());
        }
    };

    /**
     * True when a copy of this craft is stored on the device, under its offline id or its remote
     * id.
     */
    private boolean hasLocalChanges() {
        SessionManager sessionManager = SessionManager.getInstance();
        return sessionManager.getOfflineItem(offlineId) != null
                || (itemId != null && sessionManager.getItemByRemoteId(itemId) != null);
    }

    /**
     * Shows the offline message when there is no network connection.
     */
    private void updateOfflineInfo() {
        if (!isAttached()) return;
        if (!NetworkUtils.hasConnectedNetwork(getContext())) {
            hideHint();
        }
    }
    int minItemCount;
    private boolean isHidden = false;
    private boolean isApproved;
    private boolean isStaffPick;
    boolean cancelledByUser = false;
    private boolean awaitingDismiss = false;
    private boolean isPublished = false;
    Long itemRootId;
    boolean activityTransparent;
    boolean cameraActive;
    boolean isAnimating;
    boolean isLauncherPass;
    Map<View, ThumbnailPanel> mediaByView = new HashMap<>();
    List<JSONObject> pendingItems = new ArrayList<>();
    Object lock = new Object();
    String moveDownLabel = LocalizedStrings.getString(R.string.move_down);
    boolean isSectionOpen = false;
    boolean automationRequested = false;
    AlertDialog mAlertDialog;
    View idleClickView;
    private int startOffset;
    private View boardPanel;
    private View previewContainer;
    private CustomImageView previewImageView;
    private View pageOverlay;
    private View pageDivider;
    private ContentLoadingProgressBar loadingIndicator;
    private CraftCropView cropView;
    private View footerView2;
    private Button saveButton;
    private Button addStepButton;
    private RecyclerView filterList;
    private TextView categoryLabel;
    private TextView boardLabel;
    private TextView footerText;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout gallerySwipeRefresh;
    private MediaGridAdapter filterAdapter;
    private ThumbnailPanel pendingMedia;
    CustomImageView coverImage;
    private UploadListAdapter mediaListAdapter;
    private TextView tagLabel;
    private JSONObject languagesJson;
    private Button leftButton;
    private Button rightButton;
    private SwitchCompat autoSaveSwitch;
    private View footer;
    private String cameraTitle;
    LocaleInfo language;

    public interface StopwatchProvider {
        Stopwatch getStopwatch();
    }

    private class ViewEntry {
        View view;
        JSONObject json;
    }

    private void showEditorMenu(View v, View btn) {
        PopupMenu popup = new PopupMenu(getActivity(), v, Gravity.TOP | Gravity.END);
        popup.getMenuInflater().inflate(R.menu.menu_editor, popup.getMenu());
        popup.getMenu().findItem(R.id.action_sync_on_wifi).setChecked(SessionManager.getInstance().isSyncOnlyOnWifi());

        MenuItem approveItem = popup.getMenu().findItem(R.id.action_approved);
        // The approve and feature items are shown only to admins, checked from the current flags.
        if (SessionManager.getInstance().isAdmin()) {
            approveItem.setVisible(true);
            approveItem.setChecked(isApproved);
        } else {
            approveItem.setVisible(false);
        }

        MenuItem featureItem = popup.getMenu().findItem(R.id.action_featured);
        if (SessionManager.getInstance().isAdmin()) {
            featureItem.setVisible(true);
            featureItem.setChecked(isStaffPick);
        } else {
            featureItem.setVisible(false);
        }

        MenuItem videoItem = popup.getMenu().findItem(R.id.action_video_stabilization);
        if (automationRequested) {
            videoItem.setChecked(shouldStabilizeVideo());
        } else {
            // automationRequested is false here, so the stabilization item is hidden.
            videoItem.setVisible(automationRequested);
        }

        MenuItem langItem = popup.getMenu().findItem(R.id.action_change_language);
        try {
            // The trailing spaces leave room for the flag: the span covers only the last space,
            // and the other two give a gap after the text.
            SpannableStringBuilder str = new SpannableStringBuilder(
                    LocalizedStrings.getLocalizedString(localizer, R.string.change_language) + "   ");
            Drawable flagDrawable = getResources().getDrawable(CountryFlags.getFlagResourceForLocale(language.getLocale()));
            // An ImageSpan draws using the drawable's bounds, so without them the flag would have
            // no size.
            flagDrawable.setBounds(0, 0, flagDrawable.getIntrinsicWidth(), flagDrawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(flagDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
            str.setSpan(span, str.length() - 1, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            langItem.setTitle(str);
        } catch (Exception e) {
            // If the flag cannot be built, the menu still opens with its default title.
            ErrorLogger.log(e);
        }

        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        popup.show();
    }

    private boolean onMenuItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    private void onSyncSwitchChanged(CompoundButton button, boolean checked) {
        applySyncSetting(checked);
    }

    private void refreshCollectionViews() {
        setupCollectionViews();
        getCollectionAdapter();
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
            if (value && !NetworkUtils.isWifiConnected(getContext())) {
                CraftApplication.requireInstance().getJobManager().stop();
            } else {
                CraftApplication.requireInstance().getJobManager().start();
            }

            // This reduces to value || !autoSave: the item update broadcast is skipped only when
            // turning the setting off while autoSave is on.
            if ((!value && !autoSave) || value) {
                BroadcastManagerHelper.triggerItemUpdate(getActivity(), craftJson, offlineId);
            }

            scheduleSave();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Whether the editor takes edits; isEditable reads it back.
     */
    private void setEditable(boolean editable) {
        readOnly = !editable;
    }

    private void observeLanguage() {
        LanguageDialogs.showTranslationPicker(getContext(), newLoc -> setLanguage(newLoc));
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
                        ErrorLogger.log(e);
                    }
                }
            }
            applyLocale(language);
            bindLocale(language);
            scheduleSave();
        }
    }

    /**
     * Shows the title, or the localized "untitled" text when the field is empty.
     */
    private void updateTitle() {
        String title = titleEditText.getText().toString();
        if (TextUtils.isEmpty(title)) {
            toolbarTitleTextView.setText(LocalizedStrings.getLocalizedString(
                    localizer, R.string.untitled));
        } else {
            toolbarTitleTextView.setText(title);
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
            boardPanel = userGalleryStub.inflate();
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
                public void onItemClick(final JSONObject node, int position, RecyclerView.ViewHolder holder) {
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
                footerView2 = ((CraftItemTabFragment) getParentFragment()).getGalleryView();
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
                                    CraftCropView.CropResult crop = cropView.cropFullSize();
                                    if (crop.bitmap != null) {
                                        bitmap = crop.bitmap;
                                        float outputRatio = bitmap.getWidth() / (float) bitmap.getHeight();
                                        outputRatio = AppTextUtils.roundToDigits(outputRatio, 2);
                                        photoFile = FileUtils.getVideoCacheFile(FileUtils.newJpegFileName("crop"));
                                        photoFile = FileUtils.saveBitmapAsJpeg(getActivity(), bitmap, photoFile);
                                        // True only when the user left the zoom at 1 and the crop
                                        // kept the input's rounded aspect ratio. The flag is
                                        // passed through saveSelectedImage to onSaved.
                                        cropUnchanged = cropView.getScale() == 1 && inputRatio == outputRatio;
                                    } else {
                                        // When the crop result holds no bitmap, its file is used
                                        // as is and cropUnchanged stays false.
                                        photoFile = crop.file;
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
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
                                // The panel lies over the camera view that now shows the crop.
                                dismissPanel();
                            } else {
                                ToastUtils.showToastRes(getActivity(), R.string.gallery_image_select_error);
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
            ToastUtils.showToast(getContext(), "File not found");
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
                cameraView.showPreview(fileUri, photoFile);
            } else {
                checkCoverPermission(false);
                cameraView.showPreview(fileUri, photoFile);
            }
        } else {
            if (pendingMedia != null) {
                addMediaToStep(pendingMedia, fileUri, photoFile, async, async);
                // Clearing pendingMedia ensures the next selection goes to the cover, not to the
                // same step again.
                pendingMedia = null;
            } else {
                coverJson = buildMediaItem(fileUri, async);
                CollectionCache.updateCollectionCovers(itemRootId, coverJson, async);
                showCoverFromJson(coverJson, async, null);
                onSaved(coverJson, photoFile, cropUnchanged);
            }
        }
    }
    Drawable editorBackground;
    Drawable cameraBackground;
    JSONObject currentItem;
    ArrayList<ThumbnailPanel> capturedPanels;
    private TextView titleTextView;
    private TextView headerLabel;
    private TextView publishMessageText;
    private boolean galleryPrepared;
    private View cameraPreviewView;
    private View cameraOverlayView;
    private ViewGroup contentContainer;
    private boolean isLocked;
    private View popupContent;
    private View popupFooter;
    private CustomImageView popupImage;

    /**
     * Each executor has one thread, so its tasks run one at a time in submission order.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Receives the seven broadcasts registered in onActivityCreated: publish, update and update
     * error for this craft, collection changes, and upload progress, success and error for its
     * media.
     */
    BroadcastReceiver collectionReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onItemPublished(final Intent i, final long itemId, final long itemRootId, final long offlineId) {
            if (itemRootId <= 0 || itemId <= 0 || offlineId != EditorFragment.this.offlineId) {
                return;
            }
            try {
                EditorFragment.this.refreshCraftItem(EditorFragment.this.craftJson);
                if (!EditorFragment.this.isPublishing) {
                    GcmNotifications.cancelItemPublish(CraftApplication.requireInstance(), itemId);
                }
            } catch (final Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onItemUpdate(final Intent i, final long itemId, final long itemRootId, final long offlineId, final long lastUpdated) {
            if (itemRootId <= 0 || itemId <= 0) {
                return;
            }
            final boolean isResumed = EditorFragment.this.isAttached();
            if (!isResumed) {
                return;
            }
            if (offlineId == EditorFragment.this.offlineId || (EditorFragment.this.itemId != null && itemId == EditorFragment.this.itemId)) {
                final long m = i.getLongExtra("lastUpdated", 0L);
                if (m > 0L) {
                    EditorFragment.this.lastUpdated = m;
                }
                if (EditorFragment.this.itemId == null || EditorFragment.this.itemId <= 0L) {
                    if (itemId > 0L) {
                        EditorFragment.this.itemId = itemId;
                        EditorFragment.this.scheduleSync();
                        EditorFragment.this.loadAutomations();
                    }
                    final long itemRootIdFromIntent = i.getLongExtra("Extra.CRAFT_ITEM_ROOT_ID", -1L);
                    if (itemRootIdFromIntent > 0L) {
                        EditorFragment.this.itemRootId = itemRootIdFromIntent;
                    }
                    final long itemId2 = (EditorFragment.this.itemId != null && EditorFragment.this.itemId > 0L) ? 1 : 0;
                    if (itemId2 != 0L) {
                        final Object[] props = { "Item ID", EditorFragment.this.itemId, "Item Root ID", EditorFragment.this.itemRootId, "Item Has Photo", EditorFragment.this.cameraUri != null, "Item Has Video Cover", EditorFragment.this.cameraUri != null && CustomImageView.isVideoUri(EditorFragment.this.cameraUri), "Translated From", EditorFragment.this.mediaSubtitle, "Language", EditorFragment.this.language.toString() };
                        AnalyticsHelper.trackEventAsync("Item Created", props);
                        AnalyticsHelper.trackEventAsync("Start checkout", props);
                    }
                    if (EditorFragment.this.adapter != null) {
                        EditorFragment.this.adapter.setCollectionData(EditorFragment.this.craftJson);
                    }
                    if (EditorFragment.this.boardPicker != null) {
                        EditorFragment.this.boardPicker.setVisibility(View.VISIBLE);
                    }
                    synchronized (EditorFragment.this.lock) {
                        for (final JSONObject o : EditorFragment.this.pendingItems) {
                            final JSONObject op = o.optJSONObject("collection");
                            final int position = o.optInt("position");
                            CollectionCache.removeFolderItem(op, offlineId);
                            EditorFragment.this.addToCollection(op, position);
                        }
                        EditorFragment.this.pendingItems.clear();
                    }
                }
                JSONObject oldExperience = EditorFragment.this.experienceJson;
                try {
                    final JSONObject json = new JSONObject(i.getStringExtra("Extra.CRAFT_ITEM_JSON"));
                    EditorFragment.this.experienceJson = json.optJSONObject("experience");
                } catch (final Exception e) {
                    ErrorLogger.log(e);
                }
                final JSONObject prevExperience = oldExperience;
                EditorFragment.this.runIfActive(() -> refreshAfterUpdate(prevExperience));
            }
            EditorFragment.this.mainHandler3.postDelayed(EditorFragment.this.refreshTask, 600L);
        }

        private void refreshAfterUpdate(final JSONObject prevExperience) {
            try {
                EditorFragment.this.clearHighlights();
                EditorFragment.this.updateCompletion();
                EditorFragment.this.setMenuVisibility(true);
                final boolean isPublished = CraftItemUtils.hasSavedCraft(EditorFragment.this.craftJson);
                if (EditorFragment.this.audioApplied && !isPublished) {
                    EditorFragment.this.dismissBaseDialog();
                    EditorFragment.this.audioApplied = isPublished;
                }
                boolean experienceChanged = false;
                if (EditorFragment.this.experienceJson != null && !isPublished) {
                    if (prevExperience == null || !EditorFragment.this.experienceJson.optString("url", "").equals(prevExperience.optString("url", ""))) {
                        EditorFragment.this.releaseCoverImage();
                        experienceChanged = true;
                    }
                }
                EditorFragment.this.updateExperience();
                if ((!isPublished || (experienceChanged && EditorFragment.this.coverImage != null)) && EditorFragment.this.isPickerOnScreen()) {
                    EditorFragment.this.releaseCoverImage();
                    EditorFragment.this.coverImage.attachPlayerListener();
                    EditorFragment.this.coverImage.removeCallbacks(EditorFragment.this.coverImage::play);
                    EditorFragment.this.coverImage.postDelayed(EditorFragment.this.coverImage::play, 100L);
                }
            }
            catch (final Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onItemUpdateError(final Intent i, final long itemId, final long itemRootId, final long offlineId, final long lastUpdated) {
            if (!EditorFragment.this.isAttached()) {
                return;
            }
            if (offlineId == EditorFragment.this.offlineId) {
                EditorFragment.this.runIfActive(() -> reloadItems());
            }
            EditorFragment.this.setSaving(false);
        }

        private void reloadItems() {
            EditorFragment.this.flashHighlights();
        }

        @Override
        public void onCollectionsUpdate(final Intent i) {
            if (EditorFragment.this.adapter != null) {
                EditorFragment.this.adapter.notifyDataSetChanged();
                if (EditorFragment.this.adapter.getItems().size() > 0) {
                    EditorFragment.this.refreshPanels();
                }
            }
        }

        @Override
        public void onMediaProgress(final Intent i, final long offlineId, final int progress) {
            if (EditorFragment.this.coverJson != null && EditorFragment.this.coverJson.optLong("offlineId", 0L) == offlineId) {
                if (EditorFragment.this.coverProgressContainer.getVisibility() != View.VISIBLE) {
                    EditorFragment.this.showLoadingOverlay();
                }
                EditorFragment.this.coverProgressBar.setProgress(progress);
                EditorFragment.this.coverProgressText.setText(progress + "%");
            }
            else {
                final CardView cardView = EditorFragment.this.cardViews.get(offlineId);
                if (cardView != null) {
                    final CustomImageView image = (CustomImageView) cardView.getChildAt(0);
                    if (image != null) {
                        image.showProgress();
                        image.setProgress(progress);
                    }
                }
            }
        }

        @Override
        public void onMediaUploadSuccess(final Intent i, final long offlineId) {
            try {
                if (EditorFragment.this.coverJson != null && EditorFragment.this.coverJson.optLong("offlineId", 0L) == offlineId) {
                    EditorFragment.this.hideLoadingOverlay();
                    EditorFragment.this.coverMediaId = i.getLongExtra("", -1L);
                } else {
                    final CardView cardView = EditorFragment.this.cardViews.get(offlineId);
                    if (cardView != null) {
                        cardView.setAlpha(1.0F);
                        final CustomImageView image = (CustomImageView) cardView.getChildAt(0);
                        if (image != null) {
                            image.hideProgress();
                            final Iterator<ThumbnailPanel> iterator = EditorFragment.this.directionEditors.iterator();
                            while (iterator.hasNext()) {
                                final MediaItem mediaItem = iterator.next().itemViews.get(cardView);
                                if (mediaItem != null && mediaItem.json != null) {
                                    image.loadJsonSizedOptions(mediaItem.json, image.getWidth(), image.getHeight(), false).clearLoadCallback();
                                    break;
                                }
                            }
                        }
                    }
                }
                EditorFragment.this.runIfActive(() -> onOfflineFinished());
            }
            catch (final Exception e) {
                ErrorLogger.log(e);
            }
        }

        private void onOfflineFinished() {
            EditorFragment.this.updateCompletion();
            EditorFragment.this.lockInput();
        }

        @Override
        public void onMediaUploadError(final Intent i, final long offlineId, final String media_id) {
            this.clearOfflineProgress(offlineId);
        }

        private void clearOfflineProgress(final long offlineId) {
            if (EditorFragment.this.coverJson != null && EditorFragment.this.coverJson.optLong("offlineId", 0L) == offlineId) {
                EditorFragment.this.hideLoadingOverlay();
            }
            else {
                final CardView cardView = EditorFragment.this.cardViews.get(offlineId);
                if (cardView != null) {
                    final CustomImageView image = (CustomImageView) cardView.getChildAt(0);
                    if (image != null) {
                        image.hideProgress();
                    }
                }
            }
        }
    };

    List<ThumbnailPanel> panels = new ArrayList<>();

    /**
     * The camera closes before the cancel handling runs.
     */
    /**
     * Cover capture from the in-app camera: the camera closes when the capture starts, a picture
     * confirmed in the camera (already cropped, see saveSelectedImage) becomes the cover, and a
     * saved video goes to the cover crop preview.
     */
    private CustomCameraView.CaptureCallback cameraCallback = new CustomCameraView.CaptureCallback() {
        @Override
        public void onCaptureStart() {
            cameraView.stopCamera();
            closeModalAnimated(true);
        }

        @Override
        public void onPictureReady(CustomCameraView.PictureCapture capture) {
            capture.addListener(new PictureListener() {
                @Override
                public void onPictureProcessed(CustomCameraView.PictureSaveTask pictureTask, CustomCameraView.PictureBitmapTask bitmapTask, Throwable t) {
                    if (t != null) {
                        ToastUtils.showToastRes(EditorFragment.this.getContext(), R.string.error_message_favorite);
                        return;
                    }
                    pictureTask.addListener(new CameraStateListener() {
                        @Override
                        public void onFinishSavingPictureBitmap(File file, Uri uri, Bitmap bitmap, boolean isFlipped, Exception ex, long time) {
                            closeModalWith(() -> {
                                coverJson = buildMediaItem(uri, false);
                                CollectionCache.updateCollectionCovers(itemRootId, coverJson, false);
                                showCoverFromJson(coverJson, false, null);
                                onSaved(coverJson, file, isFlipped);
                            }, false);
                        }
                    });
                }
            });
        }

        @Override
        public void onPhotoSaved(File file, Uri uri, Bitmap bitmap, int width, int height, int rotation) {
            runIfActive(() -> animatePreviewIn(bitmap != null ? bitmap : file, file));
        }

        @Override
        public void onCaptureError(Exception e) {
            ToastUtils.showToast(EditorFragment.this.getActivity(), e.getLocalizedMessage());
        }

        @Override
        public void onClose() {
            onCameraCancelled();
        }
    };

    /**
     * The camera was closed by a tap outside it: the modal closes and media waiting for a step is
     * dropped.
     */
    private void onCameraCancelled() {
        pendingMedia = null;
        closeModalAnimated(false);
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditorFragment.this.cameraView.closeCamera();
            EditorFragment.this.onCameraCancelled();
        }
    };
    int animationDuration = 300;
    int stepIndex = 0;
    String moveUpText = LocalizedStrings.getString(R.string.move_up, new Object[0]);
    int pendingCount = 0;
    float lastAzimuth = -1.0F;
    float[] orientation = new float[3];

    public void setupModalContainer() {
        // The container is fetched and cached on the first call. Later calls reuse it, but they
        // re-register every listener below.
        if (this.modalContainer == null) {
            this.modalContainer = ((CraftItemTabFragment) getParentFragment()).getModalContainer();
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
        this.modalContainer.setModalContainerViewListener(new ModalContainerView.ModalContainerListener() {
            @Override
            public void onOpenStart(ModalContainerView modalv) {

                EditorFragment.this.bottomBar.setVisibility(View.GONE);
                // Both window backgrounds are created lazily and then reused for every open and
                // close.
                if (EditorFragment.this.cameraBackground == null) {
                    EditorFragment.this.cameraBackground = new ColorDrawable(ResourceUtils.getColor(R.color.default_editor_background_color_camera));
                }
                getActivity().getWindow().setBackgroundDrawable(EditorFragment.this.cameraBackground);

                if ((EditorFragment.this.getParentFragment() != null) && ((EditorFragment.this.getParentFragment() instanceof CraftItemTabFragment))) {
                    ((CraftItemTabFragment) EditorFragment.this.getParentFragment()).hideCollectionsMask(true);
                }
                // The child is reset before the preview stops, while the modal covers the camera.
                EditorFragment.this.resetChild();
                EditorFragment.this.maybeStopPreview();
            }

            @Override
            public void onCloseStart(ModalContainerView p1) {
                if (EditorFragment.this.getParentFragment() != null && (EditorFragment.this.getParentFragment() instanceof CraftItemTabFragment)) {
                    ((CraftItemTabFragment) EditorFragment.this.getParentFragment()).showCollectionsMask(true);
                }
            }

            @Override
            public void onCloseEnd(ModalContainerView container) {
                if (EditorFragment.this.isLargeScreen() && EditorFragment.this.getBaseActivity2() != null) {
                    EditorFragment.this.getBaseActivity2().applyOrientation();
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
                getActivity().getWindow().setBackgroundDrawable(EditorFragment.this.editorBackground);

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
                public void onMediasConfirmed(ArrayList<ModalContainerView.MediaItem> mediaItems, boolean isVideo) {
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
            ToastUtils.showToast(getContext(), "File not found");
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
    private void addMediaItems(ArrayList<ModalContainerView.MediaItem> localMedia, boolean isVideo) {
        int mediaCount = localMedia.size();
        this.pendingCount = localMedia.size();
        for (ModalContainerView.MediaItem item : localMedia) {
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
                addDirectionRow(null, null, null, null, true, false, false, null, false, true);
                panel = getLastItem();
            }
            // A copy that is never reassigned, so the processor lambdas below can capture it.
            ThumbnailPanel targetPanel = panel;
            if (item.file == null) {
                if (item.pictureSaver != null) {
                    item.pictureSaver.addListener((mediaFile, mediaUri, previewBitmap, portraitVideo, error, duration) ->
                            onMediaProcessed(item, targetPanel, mediaFile, mediaUri, previewBitmap, portraitVideo, error, duration));
                    continue;
                }
                if (item.videoProcessor != null) {
                    item.videoProcessor.addListener((mediaFile, mediaUri, previewBitmap, width, height, rotation, portraitImage) ->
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
                this.addMediaToStep(targetPanel, item.uri, item.file, item.getThumbnail(), item.width, item.height, item.flagged, item.hasBitmap);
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
    private void onMediaProcessed(ModalContainerView.MediaItem item, ThumbnailPanel targetPanel, File mediaFile, Uri mediaUri, Bitmap previewBitmap, boolean portraitVideo, Exception error, long duration) {
        if (error == null) {
            item.uri = mediaUri;
            item.file = mediaFile;
            item.bitmap = previewBitmap;
            if (this.isBusy) {
                targetPanel.selectedItem = createMediaItem(item);
            } else {
                this.addMediaToStep(targetPanel, item.uri, item.file, item.getThumbnail(), item.width, item.height, portraitVideo, item.hasBitmap);
            }
        }
        this.pendingCount--;
    }

    /**
     * The file and uri are adopted only for non-portrait images. The count drops in every case,
     * and no panel is touched here.
     */
    private void onMediaReady(ModalContainerView.MediaItem item, File mediaFile, Uri mediaUri, Bitmap previewBitmap, int width, int height, int rotation, boolean portraitImage) {
        if (!portraitImage) {
            item.uri = mediaUri;
            item.file = mediaFile;
        }
        this.pendingCount--;
    }

    private MediaItem createMediaItem(ModalContainerView.MediaItem item) {
        MediaItem mediaItem = new MediaItem(item.uri);
        mediaItem.json = this.buildMediaItemFull(item.uri, item.hasBitmap, item.width, item.height, 2);
        mediaItem.isVideo = item.hasBitmap;
        return mediaItem;
    }

    /**
     * Media JSON for a local file, before it is uploaded. width and height are -1 when not known;
     * mediaType is the upload type (2 for photos, 4 for trimmed videos).
     */
    private JSONObject buildMediaItemFull(Uri uri, boolean isVideo, int width, int height, int mediaType) {
        JSONObject media = new JSONObject();
        try {
            media.put("offlineId", getOfflineId());
            media.put("url", uri != null ? uri.toString() : null);
            media.put("isVideo", isVideo);
            media.put("width", width);
            media.put("height", height);
            media.put("mediaType", mediaType);
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        return media;
    }

    private JSONObject buildMediaItem(Uri uri, boolean isVideo) {
        return buildMediaItemFull(uri, isVideo, -1, -1, 2);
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
                bitmap = BitmapFactory.decodeFile(FileUtils.getPathFromUri(getContext(), Uri.parse(thumbnailUrl)));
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
                    this.cameraView.showPreview(uri, file, isVideo, bitmap, false, placeholder);
                } else {
                    // The cover permission is checked only when no panel is waiting for this
                    // media.
                    this.checkCoverPermission(false);
                    this.cameraView.showPreview(uri, file, isVideo, bitmap, false, placeholder);
                }
            } else {
                addMediaToStep(this.pendingMedia, Uri.fromFile(file), file, bitmap, isVideo);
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
        boolean isInstantApp = ContextUtils.isInstantApp(getActivity());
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
            View videoContainer = popupImage.getCustomImageViewDelegate().getVideoViewFor(popupImage);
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
                EditorFragment.this.spring.setEndValue(1.0);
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
                    EditorFragment.this.spring.setCurrentValue((double) 0).setAtRest();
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
            DialogUtils.showMessageRes(getActivity(), R.string.gallery_image_select_error);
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
                        ViewUtils.Size previewSize = ViewUtils.getAlignedSizeUp(EditorFragment.this.contentWidth, 1.3333334f);
                        bitmap = BitmapUtils.decodeFileScaledWithConfig(getActivity(), previewFile, previewSize.width, previewSize.height, Bitmap.Config.RGB_565);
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
                this.cropView.resetViewport();

                this.cropView.animate().setStartDelay(200).setDuration(600).alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                EditorFragment.this.loadingIndicator.setVisibility(View.GONE);
                                EditorFragment.this.rightButton.setEnabled(true);

                            }
                        });
            } else {
                DialogUtils.showMessageRes(getActivity(), R.string.gallery_image_select_error);
                this.dismissPanel();
            }
        } catch (Exception e) {
            DialogUtils.showMessageRes(getActivity(), R.string.gallery_image_select_error);
            this.dismissPanel();
        }
    }

    private CollectionItemsAdapter getCollectionAdapter() {
        if (this.adapter == null) {
            this.adapter = new CollectionItemsAdapter(recyclerView, this.craftJson, this.knownIds, localizer);
            this.adapter.setPlaceholderCallback(new CollectionPlaceholderViewHolder.OnTileClickListener() {
                @Override
                public void OnItemClick() {
                    if (EditorFragment.this.autoSave) {
                        EditorFragment.this.showTitleEditor(EditorFragment.this.autoSave);
                    } else {
                        DialogUtils.showMessageRes(EditorFragment.this.getContext(), R.string.working_offline_title);
                    }
                }
            });
            this.adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(JSONObject item, int pos, RecyclerView.ViewHolder holder) {
                    EditorFragment.this.toggleItemToBoard(item, pos);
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
            DialogUtils.showMessageRes(getContext(), R.string.working_offline_title);
            return;
        }
        String name = this.searchField.getText().toString();
        boolean offlineMode = this.autoSave;
        JSONObject offlineCollection = createOfflineItem(name, offlineMode);
        long offlineId = offlineCollection.optLong("offlineId");
        boolean isNameMissing = TextUtils.isEmpty(name);
        if (!isNameMissing) {
            Api.post("/api/secure/collection/folder/create.json", "type", Integer.valueOf(4), "name", name)
                    .enqueue(new HttpCallback() {
                        @Override
                        public void onRequest(ApiRequest request) {
                        }

                        @Override
                        public void onResponse(ApiResponse response) {
                            if (response.getBodyString() != null) {
                                ErrorLogger.log("Response: " + response.getBodyString());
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
                                EditorFragment.this.toggleItemToBoard(offlineCollection, position);
                            }
                            EditorFragment.this.refreshPanels();

                            EditorFragment.this.scrollView.smoothScrollTo(0, EditorFragment.this.getViewOffset(EditorFragment.this.boardPicker));
                        }

                        @Override
                        public void onComplete(ApiResponse response) {
                            if (response.getError() != null && EditorFragment.this.getActivity() != null) {
                                ToastUtils.showErrorToast(EditorFragment.this.getContext(), response.getError());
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

        /**
         * The clear button (bodyView) shows while the row is empty and fades out once it has text.
         */
        public void setEmptyState(boolean empty) {
            setVisible2(empty);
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
                rounded.setCornerRadius(value);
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

    public interface ChangeListener {
        void onChanged();
    }
    private boolean coverEnabled = true;
    private View anchorView = null;
    private long aiiValue = 1L;
    private boolean hasCover = true;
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
    public boolean ready = false;
    private LayoutInflater inflater;
    private int coverHeight;
    private boolean isCropping;
    private Button deleteButton;

    private String verticalName;


    List<EditTextBinding> bindings = new ArrayList<>();

    private View footerButtons;

    private View bottomBar2;
    private RecyclerView recyclerView;
    private EditText searchField;

    String mediaSubtitle;
    private String prefillTitle;
    AlertDialog actionMode;

    Timer syncTimer;
    Long coverMediaId;
    Uri coverPhotoUri;
    private View footerView;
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
        InputMethodUtils.showKeyboard(getContext(), searchField);
        isEditingTitle = true;
        if (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment) getParentFragment()).hideCollectionsMask();
        }

        resetChild();
        maybeStopPreview();
    }

    public void hideTitleEditor() {
        searchField.clearFocus();
        InputMethodUtils.hideKeyboard(searchField);

        ViewAnimations.fadeOut(boardPickerContainer);
        isEditingTitle = false;
        if (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment) getParentFragment()).showCollectionsMask();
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

                getCollectionAdapter().appendCollection(mediaItem);
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(0);
                    }
                }, 300);

                ViewAnimations.fadeOut(boardPickerContainer);

                if (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
                    ((CraftItemTabFragment) getParentFragment()).showCollectionsMask();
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
                ScreenUtils.dpToPx(getContext(), 120));
        coverPhotoContainer.setLayoutParams(params);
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
        PermissionUtils.requestCameraPermissions(getActivity(), new FinishCallback() {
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
                InputMethodUtils.hideKeyboard(coverPhotoPreviewContainer);

                // Cover editing stays off while the camera is open.
                coverEnabled = false;
                coverPhotoContainer.setTag("editorCoverContainer");
                anchorView = coverPhotoContainer;

                cameraView.setCustomCameraViewListener(cameraCallback);
                cameraView.setVideoCaptureListener(null);

                openCamera(coverPhotoContainer, canShowModal, canShowModal,
                    LocalizedStrings.getString(R.string.cover_photo));
            }
        } else {
            pickCoverImage();
        }
    }

    public void pickCoverImage() {
        PermissionUtils.requestCameraPermissions(getActivity(), new FinishCallback() {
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
                            coverFile = FileUtils.getFilesDirFile(getActivity(),
                                    FileUtils.newFileName("cover", "jpg"));
                            coverPhotoUri = FileUtils.getProviderUri(getActivity(), coverFile);
                        } else {
                            coverPhotoUri = FileUtils.createImageUri(getActivity());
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
        if (saveIcon != null) {
            // The save label is disabled while saving. When idle it reads "save" for published
            // items and "save draft" otherwise.
            saveIcon.setEnabled(!isDismissing);
            if (isDismissing) {
                saveIcon.setTextColor(iceColor);
                saveIcon.setText(LocalizedStrings.getLocalizedString(localizer, R.string.saving));
            } else {
                saveIcon.setTextColor(coreColor);
                if (isPublished) {
                    saveIcon.setText(LocalizedStrings.getLocalizedString(localizer, R.string.save));
                } else {
                    saveIcon.setText(LocalizedStrings.getLocalizedString(localizer, R.string.save_draft));
                }
            }
        }
    }

    public void onItemUpdated(JSONObject mediaItem) {
        bindItem(craftJson, false);
    }

    public void bindItem(final JSONObject craftItem, boolean animate) {
        // offlineId is overwritten only when the JSON carries one. Likewise itemId only when "id"
        // is present. An item fetched from the server carries none, and the offline copy and
        // the save jobs need one, so it gets one here.
        long offlineId = craftItem.optLong("offlineId", -1);
        if (offlineId != -1) {
            this.offlineId = offlineId;
        } else if (this.offlineId == -1) {
            this.offlineId = System.currentTimeMillis();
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
            boardPicker.setVisibility(View.GONE);
        } else {
            boardPicker.setVisibility(View.VISIBLE);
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
        this.titleEditText.setText(title);
        if (!TextUtils.isEmpty(title)) {
            titleCheck.setTextColor(successColor);
        }
        String bodyText = craftItem.optString("subtitle");
        this.subtitleEditText.setText(bodyText);

        String captionText = craftItem.optString("description");
        this.descriptionEditText.setText(captionText);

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
            coverPhoto.setVisibility(View.VISIBLE);
            coverPhotoIcons.setVisibility(View.GONE);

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
                collectionsCheck.setTextColor(successColor);
            }
        }

        loadPersonalFolders(false);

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
                                            new AlertDialog.Builder(getActivity()).
                                            setCancelable(false).
                                            setMessage(R.string.sync_item_message);

                                    builder.setNegativeButton(R.string.ignore, (d, w) -> onIgnore(d, w)).
                                            setPositiveButton(R.string.update_now, (d, w) -> onUpdateNow(d, w)).
                                            setOnDismissListener((DialogInterface.OnDismissListener) (d) -> onDismissed(d)).
                                            setOnCancelListener((DialogInterface.OnCancelListener) (d) -> onCancelled(d)).
                                            show();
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
                                                ToastUtils.showErrorToast(getActivity(), response.getError());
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
        materialsContainer.removeAllViews();
        directionsContainer.removeAllViews();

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

  String titleText;

  public int rowCount;

  private TextView boardsLabel;

  private TextView titleView;


  private ThumbnailPanel activeRow;

  private FloatingBubble floatingBubble;

  /** Scroll offset of the filter list, restored when it is shown again. */
  private int filterIndex;

  CollectionItemsAdapter adapter;

  private ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

  private int lastPosition = -1;

  private Map<Long, JSONObject> pendingAddFolders = new HashMap<>();

  private Map<Long, JSONObject> pendingDeleteFolders = new HashMap<>();

  boolean itemsChanged = false;

  Handler handler2 = new Handler();

  boolean orderChanged = false;

  private class BoundView {
    View view;
    JSONObject item;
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
        rounded.setCornerRadius(cornerRadius);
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
            EditorFragment.this.knownIds.addAll(JsonResponseUtils.toLongSet(folderIds));
          }
          JSONArray pendingAdds = EditorFragment.this.craftJson
              .optJSONArray("pendingAddPersonalFolders");
          if (pendingAdds != null) {
            for (JSONObject folder : JsonResponseUtils.toJsonObjectList(pendingAdds)) {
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
            for (JSONObject folder : JsonResponseUtils.toJsonObjectList(pendingDeletes)) {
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
          CollectionCache.removeItem(Long.valueOf(rootId), board, coverJson);
        }
        if (pendingAddFolders.containsKey(id)) {
          pendingAddFolders.remove(Long.valueOf(id));
        }
        pendingDeleteFolders.put(id, board);
      } else {
        knownIds.add(id);
        if (rootId > 0L) {
          CollectionCache.addItem(Long.valueOf(rootId), board, coverJson);
        }
        if (pendingDeleteFolders.containsKey(id)) {
          pendingDeleteFolders.remove(Long.valueOf(id));
        }
        pendingAddFolders.put(id, board);
      }
      // The pending lists are copied into the offline craft only when one exists for offlineId.
      JSONObject offlineCraft = SessionManager.getInstance().getOfflineItem(offlineId);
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
        saveDraftLocally(false);
      }
      updateBoardsLabel();
      ErrorLogger.log("EditorFragment - toggleItemToBoard " + knownIds
          + " pendingAddPersonalFolderIdsMap:" + pendingAddFolders.size()
          + " pendingDeletePersonalFolderIdsMap:" + pendingDeleteFolders.size());
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * The boards check turns to the accent color while the craft is in at least one board.
   */
  private void updateBoardsLabel() {
    if (collectionsCheck != null) {
      if (hasPendingIds()) {
        applyIconText(collectionsCheck);
      } else {
        applyFallbackIcon(collectionsCheck);
      }
    }
  }

  /**
   * Shows the boards list once there are boards and refreshes the boards check.
   */
  void refreshPanels() {
    if (boardPicker != null) {
      boardPicker.setVisibility(View.VISIBLE);
    }
    updateBoardsLabel();
  }

  /**
   * Adds the craft to a board that was picked before the craft had a root id, and redraws that
   * board's row.
   */
  void addToCollection(JSONObject collection, int position) {
    try {
      CollectionCache.addItem(itemRootId, collection, coverJson);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
    refreshItem(position);
  }

  /**
   * Reloads a craft that has just been published and shows its new publish state.
   */
  void refreshCraftItem(JSONObject craft) {
    Api.getUncached("/api/item/get.json", "id", craft.optLong("rootId"), "languageTag",
        craft.optString("languageTag"), "refreshCache", "true").enqueue(new ApiCallback() {
      @Override
      public void onResponse(ApiResponse response) {
        JSONObject item = response.getResult();
        if (item != null) {
          runIfActive(() -> bindPublishState(item));
        }
      }
    });
  }

  public void setFloatingBubble(FloatingBubble floatingBubble) {
    this.floatingBubble = floatingBubble;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    updateToolbar();
    // All seven actions are sent to the one receiver, collectionReceiver.
    BroadcastManagerHelper.registerReceiver(getActivity(), collectionReceiver,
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
    if ((NewEditorActivity.class.isInstance(getActivity()) || !fromCraftItem
        && BaseActivity.class.isInstance(getActivity()) && lastPosition != -1)
        && toolbar != null) {
      ((BaseActivity) getActivity()).setupToolbar(toolbar, R.string.editor, true);
    }
  }

  /**
   * Asks for the needed permissions, then opens the camera.
   */
  public void startCameraCapture() {
    PermissionUtils.requestStoragePermissions(getActivity(), new FinishCallback() {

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
                EditorFragment.this.cameraView.pausePlaybackIfPlaying();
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
                EditorFragment.this.cameraView.pausePlaybackIfPlaying();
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
    if (cameraView != null && !cameraView.hasPreviewContent()) {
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
    cancelledByUser = false;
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
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Set before any result is handled, whatever the request code or outcome.
    hasCover = true;
    super.onActivityResult(requestCode, resultCode, data);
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
          file = FileUtils.fileFromUri(getActivity(), coverPhotoUri);
        }
        animatePreviewIn(FileUtils.decodeImage(getActivity(), file), file);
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
            File file = FileUtils.fileFromUri(EditorFragment.this.getContext(), uri);
            // Picking the camera's own output file would copy a file onto itself, so nothing is
            // copied.
            if (EditorFragment.this.cameraView.outputFile.getAbsolutePath()
                .equals(file.getAbsolutePath())) {
              // Returning here still runs the finally block, so the dialog is dismissed and the
              // preview reloaded.
              return;
            }
            ContentResolver resolver = EditorFragment.this.getContext().getContentResolver();
            EditorFragment.this.runIfActive((Runnable) EditorFragment.this::dismissDialog);
            stream = resolver.openInputStream(uri);
            FileUtils.writeStream(EditorFragment.this.cameraView.outputFile, stream);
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
                  for (String path : FileUtils.getImagePaths(EditorFragment.this.getContext())) {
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
              FileUtils.closeQuietly(stream);
            }
            // This runs on every path, including the early returns.
            EditorFragment.this.runIfActive((Runnable) this::finishLoading);
          }
        }

        private void applyPhoto(Uri match, File file) {
          EditorFragment.this.cameraView.showPreview(match, file);
        }

        private void retryPicker(Intent intent) {
          Intent pickIntent = IntentLauncher.toPickDocumentIntent(intent);
          EditorFragment.this.requireActivity().startActivityForResult(pickIntent, 1038);
        }

        private void showError(Exception e) {
          ToastUtils.showToast(EditorFragment.this.getContext(), e.getLocalizedMessage());
        }

        private void finishLoading() {
          EditorFragment.this.dismissBaseDialog();
          EditorFragment.this.cameraView.postDelayed(
              EditorFragment.this.cameraView::showCapturedImage, 100L);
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
      DialogUtils.showMessageRes(getActivity(), R.string.gallery_image_select_error);
    }
  }

  private void setCurrentItem(JSONObject json) {
    // coverJson is set before the cover is queued and the layout switched.
    this.coverJson = json;
    queueCoverFromJson(json, json.optBoolean("isVideo"));
    setCoverLayout(true);
  }
	Uri cameraUri;
	private Uri galleryUri;

	private TextView countLabel;
	private TextView statusLabel;
	private Button actionButton;
	private TextView counterLabel2;
	private TextView infoLabel;
	private TextView detailLabel;
	private int previewWidth2;
	private Snackbar undoSnackbar;
	private View snackbarAnchor2;
	private List<Snackbar> snackbarQueue = new LinkedList<>();
	/**
	 * Stays -1 until a group without a name is loaded.
	 */
	private long ingredientTempId = -1;
	private long directionId = -1;

	private View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Consuming every event blocks the user from scrolling while it is attached.
			return true;
		}
	};

	String coverPhotoLabel = LocalizedStrings.getString(R.string.cover_photo);
	String completeHint = LocalizedStrings.getString(R.string.please_complete_the_following_before_publishing);

	ExecutorService executor = Executors.newFixedThreadPool(3);

	private void queueCoverFromJson(JSONObject media, boolean releaseIfNull) {
		// releaseIfNull is forwarded as the post flag of showCoverFromSource.
		showCoverFromSource(null, media, null, releaseIfNull);
	}

	private void showCoverFromJson(JSONObject media, boolean post, Callback done) {
		showCoverWithPlaceholder(media, post, done, null);
	}

	private void showCoverWithPlaceholder(JSONObject media, boolean post, Callback done, Drawable placeholder) {
		showCoverImage(null, media, done, post, placeholder);
	}

	private void showCoverFromSource(Uri uri, JSONObject media, Callback done, boolean post) {
		showCoverImage(uri, media, done, post, null);
	}

	private void showCoverImage(Uri uri, JSONObject media, final Callback done, boolean post, Drawable placeholder) {

		// When no cover URI has been recorded yet, galleryUri is cleared to match.
		if (this.cameraUri == null) {
			this.galleryUri = this.cameraUri;
		}

		// Without a placeholder the old cover is cleared first. With one, the current image stays
		// on screen until the new one loads.
		if (placeholder == null) {
			coverPhoto.clearMedia();
		}

		// Media JSON wins over a URI when both are given, and cameraUri records whichever source
		// was used. When both are null nothing new is loaded, but the callback below is still
		// attached and the check icon still shown.
		if (media != null) {
			this.cameraUri = Uri.parse(media.optString("url"));
			coverPhoto.setDrawableIfLoaded(placeholder).loadJsonSized(media, previewWidth2, coverHeight);
		} else if (uri != null) {
			this.cameraUri = uri;
			coverPhoto.setDrawableIfLoaded(placeholder).loadUri(uri);
		}

		// Both outcomes reveal the image view and call done, so a caller waiting on done is never
		// left hanging by a failed load.
		coverPhoto.self().loadWithCallback(new CustomImageView.LoadCallback() {
			@Override
			public void onLoaded() {
				coverPhoto.setVisibility(View.VISIBLE);
				coverPhotoIcons.setVisibility(View.GONE);
				if (done != null) {
					done.onDone();
				}
			}

			@Override
			public void onFailed() {
				coverPhoto.setVisibility(View.VISIBLE);
				coverPhotoIcons.setVisibility(View.GONE);
				if (done != null) {
					done.onDone();
				}
			}
		});

		// The editor gets only the uri argument, which is null when the cover came from media
		// JSON.
		if (this.floatingBubble != null) {
			this.floatingBubble.setImage(uri);
		}

		coverPhotoCheck.setVisibility(View.VISIBLE);
		applyIconText(coverPhotoCheck);

	}

	private void removeCover() {
		// Any exception is logged and the remaining steps are skipped, so the views may keep
		// showing the old cover.
		try {

			// The cache update and upload job read coverJson, so they must run before the fields
			// below are cleared.
			CollectionCache.updateCollectionCovers(this.itemRootId, this.coverJson, true);
			queueUploadJob(this.coverJson);
			this.coverMediaId = null;
			this.coverJson = null;
			this.cameraUri = null;

			// With org.json, putting a null value removes the key rather than storing JSON null.
			this.craftJson.put("coverMedia", null);

			updateCompletion();
			scheduleSave();

			this.coverPhoto.setVisibility(View.GONE);

			this.coverPhotoIcons.setVisibility(View.VISIBLE);

			if (this.floatingBubble != null) {
				this.floatingBubble.setImage(null);
			}

			applyFallbackIcon(coverPhotoCheck);
			releaseLockIfIdle();
			setCoverLayout(false);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void addMaterialsFromJson(JSONObject ingredientGroup) {
		if (ingredientGroup == null) {
			return;
		}

		// optLong returns 0 when "id" is missing, so materialId is never null here.
		Long materialId = ingredientGroup.optLong("id");
		String title = ingredientGroup.optString("name");
		boolean isEmpty = TextUtils.isEmpty(title);

		// A group without a name gets no header row; its id is kept in ingredientTempId instead.
		if (!isEmpty) {
			addMaterial(materialId, title, isEmpty);
		} else {
			this.ingredientTempId = materialId;
		}

		JSONArray ingredients = ingredientGroup.optJSONArray("ingredients");

		if (ingredients != null) {
			for (int i = 0; i < ingredients.length(); i++) {

				JSONObject row = ingredients.optJSONObject(i);

				// Rows loaded from JSON are plain, non-group rows that are not focused.
				addMaterialRow(row.optLong("id"), row.optString("text"), false, false);
			}
		}

	}

	private void addBlankMaterial(boolean first) {
		addMaterial((Long)null, "", first);
	}

	private void addMaterial(Long materialId, String materialText, boolean first) {
		this.addMaterialRow(materialId, materialText, first, true);
	}

	public void addMaterialFocused (boolean focus) {
		addBlankRow (focus, true);
	}

	public void addBlankRow(boolean focus, boolean isNew) {
		addMaterialFromText(focus, null, isNew);
	}

	public void addMaterialFromText(boolean focus, String text, boolean isNew) {
		// Rows added from text are never group rows. The caller's isNew only becomes the focus
		// flag of buildMaterialRow.
		buildMaterialRow(null, text, focus, false, isNew);
	}

	public void attachScrollTouchListener() {
		this.scrollView.setOnTouchListener(this.scrollTouchListener);
	}

	public void detachScrollTouchListener() {
		this.scrollView.setOnTouchListener(null);
	}

	private LayoutInflater getInflater() {
		// The inflater is fetched once and reused.
		if(this.inflater == null) {
			this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return this.inflater;
	}

	private void addMaterialRow(Long materialId, String materialText, boolean isEditable, boolean isNew) {
		buildMaterialRow(materialId, materialText, isEditable, isNew, true);
	}

	private void buildMaterialRow(Long materialId, String materialText, boolean isEditable, boolean isNew, boolean flag) {
		Long newItemId;
		// Rows without an id take the next local id from aiiValue. For example, the first two
		// blank rows get 1 and 2.
		if (materialId == null) {
			newItemId = aiiValue;
			aiiValue ++;
		} else {
			newItemId = materialId;
		}

		View view = (isNew)
				? getInflater().inflate(R.layout.view_material_group_editor, null)
				: getInflater().inflate(R.layout.view_material_editor, null);

		final EditTextBody editor = (EditTextBody) view.findViewById(R.id.edit_text_description);
		// Every row inflates the same layout, so all editors share one view id. With state saving
		// on, restored text would be matched by id and could land in the wrong row.
		editor.setSaveEnabled(false);

		editor.setOnTextMenuItemListener(new EditTextBodyListener() {

			@Override
			public void onBodyUpdated(EditTextBody body) {

			}

			@Override
			public void onBodyDetached(EditTextBody body) {
				// Pasted multi-line text: the first line stays in this row, each further line gets its own row
				String value = editor.getText().toString();
				if (value != null) {
					boolean emptyB = TextUtils.isEmpty(value);
					if (!emptyB) {
						// The text is trimmed before splitting, so the first segment is never
						// empty. Blank middle lines are skipped but still counted.
						String[] segments =  value.trim().split("\n");
						int count = 0;
						for (String segment : segments) {
							count++;
							if (!TextUtils.isEmpty(segment)) {
								if (count == 1) {
									editor.setText(segment);
								} else {
									// emptyB is false here, so only the last segment gets true as
									// its flag. For "a\nb\nc": the row keeps "a", "b" is added
									// with false, "c" with true.
									addMaterialFromText(true, segment, segments.length != count ? emptyB : true);
								}
							}
						}
					}
				}
			}

			@Override
			public void onBodyAttached(EditTextBody body) {

			}
		});

		if(isNew)
			editor.setHint(LocalizedStrings.getLocalizedString(localizer, R.string.material_group_field_placeholder));
		else {

			editor.setHint(LocalizedStrings.getLocalizedString(localizer, R.string.material_field_placeholder));
			LocaleInfo currentLocale = InputMethodUtils.getCurrentLocale(getActivity());

			// The visible-password variation keeps keyboards from offering suggestions, and the
			// identity transformation stops the text being masked. It is skipped when the language
			// is null or CJK, or the keyboard locale is CJK.
			if (this.language != null
					&& !this.language.isCjk()
					&& (currentLocale == null || currentLocale != null && !currentLocale.isCjk())) {
				editor.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				editor.setTransformationMethod (new PasswordTransformationMethod() {
					@Override
					public CharSequence getTransformation (CharSequence source,
														   View view) {
						return source;
					}
				});
			}

			// setTextAlignment exists only from API 17.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				editor.setTextAlignment (View.TEXT_ALIGNMENT_VIEW_START);
			}

		}

		if(isNew) {
			// Group titles are upper-cased and capped at maxCount characters (30 by default).
			editor.setFilters(new InputFilter[]{
					new InputFilter.AllCaps(),
					new InputFilter.LengthFilter(this.maxCount)});
		}

		final View clearButton = view.findViewById(R.id.btn_clear);

		final View reorderButton = view.findViewById(R.id.btn_reorder_edit);

		View reorderTouchArea = view.findViewById(R.id.btn_reorder_edit_touch_area);

		// Scale animations on the row grow from its top edge.
		view.setPivotY(0);

		Runnable slide = () -> EditorFragment.this.focusEditorLater(editor, isEditable, flag);

		final MaterialRow newRow = new MaterialRow(editor, view, newItemId, isNew, null);

		newRow.bodyView = clearButton;
		newRow.actionView = reorderButton;
		newRow.primaryView = reorderTouchArea;

		// The first row switches the add button's icon; removing the last row switches it back.
		if (this.materialRows.size() == 0) {
			applyIconText(this.materialsCheck);
		}

		this.materialRows.add(newRow);

		// Setting layout
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = this.rowsBottomSpacing;

		view.setLayoutParams(lp);
		// The reorder button acts as the drag handle for this row.
		this.materialsContainer.addDraggableView(view, newRow.actionView);

		// Set text if applicable
		if (!TextUtils.isEmpty(materialText)) {
			editor.setText(materialText);
		} else {
			// The clear button is made visible only for rows created without text.
			clearButton.setVisibility(View.VISIBLE);
		}

		View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
			EditorFragment.setRowFocus(newRow, v, hasFocus);
		};

		EditTextBinding binding = new EditTextBinding(editor, null, focusListener);
		// new Handler() binds to the calling thread's looper, so rows must be built on the main
		// thread.
		binding.handler = new Handler();

		// An empty/non-empty change is applied to the row 400 ms after the last edit; each new
		// edit restarts the wait on the binding's handler.
		editor.addTextChangedListener(new EmptyStateWatcher() {
			Runnable pendingUpdate;

			@Override
			public void onEmptyChanged(boolean empty) {
				this.pendingUpdate = () -> newRow.setEmptyState(empty);
			}

			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				if (this.pendingUpdate != null) {
					binding.handler.removeCallbacksAndMessages(null);
					binding.handler.postDelayed(this.pendingUpdate, 400L);
				}
			}
		});

		editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// On an empty row the action only drops focus and the keyboard. Returning false
				// leaves the event to default handling.
				if (TextUtils.isEmpty(editor.getText())) {
					if (TextUtils.isEmpty(editor.getText())) {
						editor.clearFocus();
						hideKeyboard();
					}
					return false;
				}

				int count = materialRows.size();
				int position = materialRows.indexOf(newRow);

				// If this is the last materialRow, add a new one
				if (position == count - 1) {
					EditorFragment.this.addMaterialFocused(true);
				} else {

					final EditText next = materialRows.get(position + 1).inputField;
					// Posted so focus changes after the current key event has finished.
					next.post(new Runnable() {
						@Override
						public void run() {
							next.requestFocus();
							if (!TextUtils.isEmpty(next.getText())) {
								next.setSelection(next.getText().length());
							}
						}
					});
				}

				return true;
			}

		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new Runnable() {

					@Override
					public void run() {

						// The index is taken before removal so undo can reinsert the row at the
						// same position.
						int position = materialRows.indexOf(newRow);

						materialRows.remove(newRow);

						materialsContainer.removeView(view);

						if (materialRows.size() == 0) {
							applyFallbackIcon(materialsCheck);
						}

						final Pair<Integer, MaterialRow> removed = new Pair<>(position, newRow);

						if (undoSnackbar != null) {
							undoSnackbar.dismiss();
						}

						undoSnackbar = Snackbar.make(snackbarAnchor2, R.string.undo, Snackbar.LENGTH_LONG);
						undoSnackbar.setActionTextColor(ResourceUtils.getColor(R.color.core_craft));
						undoSnackbar.setAction(R.string.undo, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								snackbarAnchor2.setVisibility(View.GONE);
								restoreRemovedStep(removed);
							}
						});

						undoSnackbar.addCallback(new Snackbar.Callback() {
							@Override
							public void onDismissed(Snackbar snackbar, int event) {
								snackbarAnchor2.setVisibility(View.GONE);
								popSnackbar(snackbar);
							}
						});

						// Shown right away only if no other snackbar is queued.
						pushSnackbar(undoSnackbar);
					}

				}.run();

				// The removal is saved whether or not it is undone later.
				EditorFragment.this.scheduleSave();
			}
		});

		// slide runs only for editable rows.
		if (slide != null && isEditable) {
			slide.run();
		}

		this.currentScale = -1;
	}

	private void focusEditorLater(EditTextBody editor, boolean isEditable, boolean flag) {
		editor.post(() ->
				onEditorFocus(isEditable, flag, editor));
	}

	private void onEditorFocus(boolean isEditable, boolean focusEditor, EditTextBody editor) {
		// While the keyboard opens, scroll touches are swallowed. finishFocus lifts the block and
		// then scrolls to the bottom bar.
		if (!canShowDialog() && focusEditor) {
			attachScrollTouchListener();
			((BaseActivity)getActivity()).requestKeyboardState (editor, focusEditor, (shown) -> {
				finishFocus(focusEditor, editor, isEditable, shown);
			});
		} else {
			scrollToView(materialsButtons, false, canShowDialog());
			if (focusEditor) {
				editor.post(() -> focusBody(editor));
			}
		}
	}

	private static void focusBody(EditTextBody editor) {
		editor.requestFocus();
	}

	private void finishFocus(boolean focusEditor, EditTextBody editor, boolean isEditable, boolean shown) {
		detachScrollTouchListener();
		if (focusEditor) {
			editor.post(() -> requestBodyFocus(editor));
		}
		scrollToView(materialsButtons, false, canShowDialog());
	}

	private static void requestBodyFocus(EditTextBody editor) {
		editor.requestFocus();
	}

	private static void setRowFocus(MaterialRow newRow, View v, boolean hasFocus) {
		newRow.setPrimaryVisible(hasFocus, true);
	}

	private void pushSnackbar(Snackbar snackbar) {

		this.snackbarQueue.add(snackbar);

		// Queue order is first-in first-out, and only the head is ever shown.
		if (this.snackbarQueue.size() == 1) {
			this.showSnackbar(snackbar);
		}
	}

	private void popSnackbar(Snackbar snackbar) {

		// Removing a snackbar that is not queued does nothing, but the head is still shown again.
		this.snackbarQueue.remove(snackbar);

		if (this.snackbarQueue.size() > 0) {
			this.showSnackbar(this.snackbarQueue.get(0));
		}
	}

	private void showSnackbar(Snackbar s) {
		this.snackbarAnchor2.setVisibility(View.VISIBLE);
		s.show();
	}

	private void addDirectionsFromJson(JSONObject actionGroup) {
		Long groupId = actionGroup.optLong("id");
		String title = actionGroup.optString("name");

		// As with materials, an unnamed group gets no header row, and its id (0 when missing) goes
		// to directionId.
		if (!TextUtils.isEmpty(title)) {
			addDirectionGroup(groupId.longValue(), title);
		} else {
			this.directionId = groupId;
		}

		JSONArray directions = actionGroup.optJSONArray("directions");

		if (directions != null) {
			int count = directions.length();
			for (int i = 0; i < count; i++) {
				JSONObject direction = directions.optJSONObject(i);
				// Each direction JSON gets a fresh offlineId before its row is built, and this
				// changes the caller's array in place.
				JsonResponseUtils.putLong(direction, "offlineId", getOfflineId().longValue());
				addDirectionFromJson(direction);
			}
		}
	}

	/**
	 * A new offline id on each call: the current time, or one more than the last id when two calls
	 * fall in the same millisecond.
	 */
	private Long getOfflineId() {
		long id = System.currentTimeMillis();
		if (offlineIdCounter != null && id <= offlineIdCounter) {
			id = offlineIdCounter + 1;
		}
		offlineIdCounter = id;
		return offlineIdCounter;
	}

	private void addDirectionGroup(long groupId, String title) {
		addDirectionRow(Long.valueOf(groupId), null, title, null, false, true, false);
	}

	private void addBlankDirectionGroup() {
		addDirectionRow(null, null, null, null, true, true, false);
	}

	private void addDirectionFromJson(JSONObject direction) {
		addDirectionRow(Long.valueOf(direction.optLong("id")), direction.optString("title"), direction.optString("text"),
				direction.optJSONArray("medias"), false, false, false, direction.optJSONArray("attachments"), true, false,
				direction.optInt("flags", 0));
	}

	private void addBlankDirection(boolean focus, boolean openMedia) {
		addBlankDirection(focus, openMedia, true);
	}

	private void addBlankDirection(boolean focus, boolean openMedia, boolean animate) {
		addDirectionRow(null, null, null, null, focus, false, openMedia, null, animate);
	}

	private View inflateDirectionButton(boolean camera) {
		return camera ? getInflater().inflate(R.layout.view_direction_btn_camera, null)
				: getInflater().inflate(R.layout.view_direction_btn_reference, null);
	}

	/**
	 * The overload chain fills in defaults: no attachments, animate true, highlight false, flags
	 * 0, and -1 as the final argument.
	 */
	private void addDirectionRow(Long id, String title, String text, JSONArray medias, boolean focus, boolean isGroup,
			boolean openMedia) {
		addDirectionRow(id, title, text, medias, focus, isGroup, openMedia, null);
	}

	private void addDirectionRow(Long id, String title, String text, JSONArray medias, boolean focus, boolean isGroup,
			boolean openMedia, JSONArray attachments) {
		addDirectionRow(id, title, text, medias, focus, isGroup, openMedia, attachments, true);
	}

	private void addDirectionRow(Long id, String title, String text, JSONArray medias, boolean focus, boolean isGroup,
			boolean openMedia, JSONArray attachments, boolean animate) {
		addDirectionRow(id, title, text, medias, focus, isGroup, openMedia, attachments, animate, false);
	}

	private void addDirectionRow(Long id, String title, String text, JSONArray medias, boolean focus, boolean isGroup,
			boolean openMedia, JSONArray attachments, boolean animate, boolean highlight) {
		addDirectionRow(id, title, text, medias, focus, isGroup, openMedia, attachments, animate, highlight, 0);
	}

	private void addDirectionRow(Long id, String title, String text, JSONArray medias, boolean focus, boolean isGroup,
			boolean openMedia, JSONArray attachments, boolean animate, boolean highlight, int flags) {
		addDirectionEditor(id, title, text, medias, focus, isGroup, openMedia, attachments, animate, highlight, flags, -1);
	}

    interface Callback {

		void onDone();
	}


    static final int AUTO_SCROLL_TRIGGER_AREA_SIZE = 80;

    private static final int HORIZONTAL_SCROLL_TRIGGER_AREA_SIZE = 32;
    private static final int HORIZONTAL_SCROLL_STEP_SPEED = 30;
    boolean isDragging = false;
    int edgeScrollThreshold = 0;
    int horizontalScrollThreshold = 0;
    int buttonImageSize;
    private int autoScrollSpeed;
    /**
     * One scroll step of autoScrollSpeed per drag location event near the top or bottom edge.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (isScrollingDown) {
                scrollView.smoothScrollBy(0, autoScrollSpeed);
            } else if (isScrollingUp) {
                scrollView.smoothScrollBy(0, -autoScrollSpeed);
            }
        }
    };
    private int cardWidth;
    private int cardHeight;
    boolean isScrollingUp;
    boolean isScrollingDown;

    /**
     * select true builds a group header, which has no image strip or drag handling. select false
     * builds a numbered step. A position of -1 appends the editor; any other value inserts it
     * there and renumbers the steps.
     */
    private void addDirectionEditor(final Long directionId, String title, String body, final JSONArray media, boolean focus, boolean select,
                                    boolean moveCursor, JSONArray items, boolean showKeyboard, boolean isLast, final int flags, final int position) {
        int itemCount;

        final ThumbnailPanel panel = new ThumbnailPanel();

        if (select) {
            itemCount = 1;
        } else {
            itemCount = 0;
        }

        // An id of 0 or more is kept; a null or negative id gets a fresh one from assignId.
        if (directionId != null && directionId > -1) {
            panel.selectedId = directionId;
        } else {
            panel.assignId();
        }

        panel.flags = flags;
        panel.isSection = select;

        final View feedbackView;

        final LinearLayout imagesContainer;

        final View selectorView;

        if (select) {
            feedbackView = getInflater().inflate(R.layout.view_direction_group_editor, null);
            panel.feedbackView = feedbackView;
            panel.tertiaryView = feedbackView.findViewById(R.id.divider_top);
            panel.secondaryView = feedbackView.findViewById(R.id.top_container);

            imagesContainer = null;
            selectorView = null;
        } else {
            feedbackView = getInflater().inflate(R.layout.view_direction_editor, null);
            panel.feedbackView = feedbackView;
            panel.counterView = (TextView) feedbackView.findViewById(R.id.direction_number_text_view);
            panel.dividerView = feedbackView.findViewById(R.id.direction_number_container);
            imagesContainer = ((LinearLayout) feedbackView.findViewById(R.id.image_list_container));
            panel.thumbnailStrip = imagesContainer;

            panel.contentView = feedbackView.findViewById(R.id.images_container);
            panel.itemContainer = (LinearLayout) feedbackView.findViewById(R.id.attachments_container);

            panel.captionField = (EditText) feedbackView.findViewById(R.id.edit_text_title);

            panel.anchorView = feedbackView.findViewById(R.id.btn_menu);

            // A listener that returns true takes over from the EditText's own drag handling. Cards
            // dragged over the caption field are therefore never inserted into it as text.
            panel.captionField.setOnDragListener(new View.OnDragListener() {

                @Override
                public boolean onDrag(View v, DragEvent event) {
                    return true;
                }

            });

            if (buttonImageSize == 0) {
                buttonImageSize = ResourceUtils.getDimensionPixelSize(R.dimen.direction_button_image_size);
            }

            // select is always false in this branch, so the padding is 0 except on the side
            // reserved for the menu button: left on tablets, right on phones.
            if (isTablet()) {
                panel.captionField.setPadding(buttonImageSize, select ? 1 : 0, select ? 1 : 0, select ? 1 : 0);
            } else {
                panel.captionField.setPadding(select ? 1 : 0, select ? 1 : 0, buttonImageSize, select ? 1 : 0);
            }

            selectorView = feedbackView.findViewById(R.id.btn_menu_anchor_point);

            final HorizontalScrollView scroller = (HorizontalScrollView) panel.contentView;

            panel.feedbackView.setBackgroundColor(Color.WHITE);

            final LinearLayout targetLayout = imagesContainer;

            panel.feedbackView.setOnDragListener(new View.OnDragListener() {
                // Slot chosen by the last LOCATION event; -1 means none. It is reset when the drag
                // leaves, starts or ends in a drop.
                int dropIndex = -1;

                void enableLayoutTransition(LinearLayout v) {
                    // enableTransitionType and disableTransitionType need API 16; below that, no
                    // transition is set on the strip.
                    if (AndroidVersions.isSdkAtLeast(16)) {
                        LayoutTransition layoutTransition = new LayoutTransition();
                        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
                        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
                        v.setLayoutTransition(layoutTransition);
                    }
                }

                @Override
                public boolean onDrag(View v, DragEvent event) {

                    int action = event.getAction();

                    float dragX = event.getX();
                    event.getY();

                    // Zero means the threshold has not been computed yet. The dp constants are
                    // converted to pixels once, on the first drag event.
                    if (edgeScrollThreshold == 0) {
                        edgeScrollThreshold = ScreenUtils.dpToPx(getContext(), AUTO_SCROLL_TRIGGER_AREA_SIZE);
                    }

                    if (horizontalScrollThreshold == 0) {
                        horizontalScrollThreshold = ScreenUtils.dpToPx(getContext(), HORIZONTAL_SCROLL_TRIGGER_AREA_SIZE);
                    }

                    final LinearLayout strip = panel.thumbnailStrip;

                    switch (action) {

                        case DragEvent.ACTION_DRAG_STARTED:
                            isDragging = true;
                            isScrollingDown = false;
                            isScrollingUp = false;
                            dropIndex = -1;
                            resetBackground();
                            break;

                        case DragEvent.ACTION_DRAG_ENTERED:
                            highlightBackground();
                            break;

                        case DragEvent.ACTION_DRAG_LOCATION:
                            Rect containerHit = new Rect();

                            View vw = (View) v;
                            vw.getGlobalVisibleRect(containerHit);

                            Point point = getDropPoint(vw, event, containerHit);

                            // Auto-scroll the editor while the drag is near its bottom or top edge
                            if (scrollView.getHeight() - point.y < edgeScrollThreshold) {
                                autoScrollSpeed = ViewUtils.getScrollStep(directionsContainer);
                                scrollView.post(autoScrollTask);
                                isScrollingDown = true;
                                isScrollingUp = false;
                            } else if (containerHit.top - overlayMargin < edgeScrollThreshold) {
                                autoScrollSpeed = ViewUtils.getScrollStep(directionsContainer);
                                scrollView.post(autoScrollTask);
                                isScrollingDown = false;
                                isScrollingUp = true;
                            } else {
                                isScrollingDown = false;
                                isScrollingUp = false;
                            }

                            // Child 1 is the first card slot after the capture frame. Its edges
                            // set where drop slots begin.
                            View primaryTile = strip.getChildAt(1);

                            int maxLeft = primaryTile.getLeft();
                            int maxRight = primaryTile.getRight();

                            int constraintLeft = strip.getLeft() + maxLeft;

                            int constraintRight = strip.getRight();

                            int xOffset = scroller.getScrollX();

                            // Sideways scrolling applies only when the strip is wider than its
                            // scroller.
                            boolean hasInternalDrag = targetLayout.getWidth() > scroller.getWidth();

                            // Scroll the image strip sideways while the drag is near its edges
                            if (hasInternalDrag) {
                                int scrollLeft = scroller.getLeft() + maxRight;
                                int scrollRight = scroller.getRight();
                                // The left scroll zone begins after the first card's right edge
                                // and is used only when the strip is already scrolled; the right
                                // zone ends at the scroller's right edge.
                                if (xOffset > 0 && dragX < scrollLeft + horizontalScrollThreshold) {
                                    scroller.scrollBy(-HORIZONTAL_SCROLL_STEP_SPEED, 0);
                                } else if (dragX > scrollRight - horizontalScrollThreshold) {
                                    scroller.scrollBy(HORIZONTAL_SCROLL_STEP_SPEED, 0);
                                }
                            }

                            int nudgeForward;
                            View droppedView = (View) event.getLocalState();
                            boolean isWithinContainer = targetLayout.equals(droppedView.getParent());

                            // A card that already sits in this strip gets one extra card width
                            // added to its offset, which moves its computed slot one place to the
                            // right of where a card from another strip would land.
                            if (isWithinContainer) {
                                nudgeForward = cardWidth;
                            } else {
                                nudgeForward = 0;
                            }

                            // Slot index from the drag position, counting strip children with the
                            // capture frame at 0. With cardWidth 100, xOffset 0, constraintLeft 50
                            // and dragX 180, a card from this strip gives (0 + 180 - 50 + 100) /
                            // 100 = 2.3, rounded to slot 2; a card from another strip gives 1.3,
                            // rounded to slot 1.
                            float dragOffsetInParent = xOffset + dragX - constraintLeft + nudgeForward;
                            // Highest slot a drop may take is the child count minus two, so a
                            // strip with five children allows slots 1 to 3. Slot 0 is never used,
                            // so nothing is placed in front of the capture frame.
                            int maxIndex = strip.getChildCount() - 1 - 1;

                            int calculatedDropIndex;
                            if (dragX < constraintLeft) {
                                calculatedDropIndex = 1;
                            } else if (dragX > constraintRight) {
                                calculatedDropIndex = maxIndex;
                            } else {
                                calculatedDropIndex = Math.round(dragOffsetInParent / cardWidth);
                            }

                            if (calculatedDropIndex > maxIndex) {
                                calculatedDropIndex = maxIndex;
                            } else if (calculatedDropIndex < 1) {
                                calculatedDropIndex = 1;
                            }

                            View placeholderParent = (View) dragPlaceholder.getParent();
                            boolean placeholderMoved;
                            // The placeholder moves only when it is outside this strip or sits at
                            // a different slot. A card from another panel gets no placeholder here
                            // once the strip already holds more than four children.
                            if (placeholderParent != null && (placeholderMoved = strip.equals(placeholderParent))) {
                                if (strip.indexOfChild(dragPlaceholder) == calculatedDropIndex) {
                                    placeholderMoved = false;
                                }
                            } else if (!isWithinContainer && strip.getChildCount() > 4) {
                                placeholderMoved = false;
                            } else {
                                placeholderMoved = true;
                            }

                            if (placeholderMoved) {
                                // The old host loses its transition before the placeholder is
                                // removed, so the removal is not animated. The strip then gets a
                                // transition that animates only CHANGING, so the other cards slide
                                // while the placeholder itself appears without animation.
                                LinearLayout placeholderHost = (LinearLayout) placeholderParent;

                                if (placeholderHost != null) {
                                    placeholderHost.setLayoutTransition(null);
                                }

                                removeDropPlaceholder();

                                enableLayoutTransition(strip);
                                strip.addView(dragPlaceholder, calculatedDropIndex);
                            }

                            dropIndex = calculatedDropIndex;
                            break;

                        case DragEvent.ACTION_DROP:
                            strip.setLayoutTransition(null);
                            hideOverlays();

                            View movedView = (View) event.getLocalState();
                            ViewGroup currentParent = (ViewGroup) movedView.getParent();

                            boolean isSameContainer = strip.equals(currentParent);
                            boolean isSameIndex = dropIndex == strip.indexOfChild(movedView);
                            boolean isTemporarilyPlaced = strip.indexOfChild(dragPlaceholder) != -1;

                            boolean allowDrop;
                            // Dropping a card on its own slot in its own strip changes nothing;
                            // the hidden card is shown again. A card from another panel is refused
                            // when this strip has more than four children and holds no
                            // placeholder.
                            if (isSameContainer && isSameIndex) {
                                allowDrop = false;
                                dropIndex = -1;
                                movedView.setVisibility(View.VISIBLE);
                            } else if (!isSameContainer && strip.getChildCount() > 4 && !isTemporarilyPlaced) {
                                allowDrop = false;
                            } else {
                                allowDrop = true;
                            }

                            if (allowDrop) {
                                // The card's MediaItem and its owner in mediaByView move from the
                                // source panel to this panel, so later clicks and saves use the
                                // new owner.
                                ThumbnailPanel movedPanel = mediaByView.get(movedView);
                                MediaItem mediaItem = movedPanel.itemViews.remove(movedView);
                                panel.itemViews.put((CardView) movedView, mediaItem);

                                int finalIndex;
                                if (dropIndex != -1) {
                                    int sourceIndex;
                                    int targetListSize = panel.cardViews.size();
                                    // dropIndex counts the capture frame at child 0, so the list
                                    // index is one lower. Within the same strip, taking the card
                                    // out first moves later cards one place left. For example, a
                                    // card at list index 0 dropped at slot 3 gives 3 - 1 = 2, then
                                    // 2 - 1 = 1.
                                    finalIndex = dropIndex - 1;
                                    sourceIndex = movedPanel.cardViews.indexOf(movedView);

                                    if (isSameContainer && sourceIndex <= finalIndex) {
                                        --finalIndex;
                                    }

                                    // Clamp into the target list: a negative index or any index
                                    // into an empty list becomes 0, and an index past the end
                                    // becomes the list size, which appends. The size is read
                                    // before the card is removed from its source.
                                    if (finalIndex < 0 || targetListSize == 0 && finalIndex > 0) {
                                        finalIndex = 0;
                                    } else if (targetListSize > 0 && finalIndex > targetListSize - 1) {
                                        finalIndex = targetListSize;
                                    }

                                    movedPanel.cardViews.remove(movedView);
                                    panel.cardViews.add(finalIndex, (CardView) movedView);
                                } else {
                                    movedPanel.cardViews.remove(movedView);
                                    panel.cardViews.add((CardView) movedView);
                                }

                                // When isEmptyState reports true for the source panel after the
                                // card leaves it, that whole step is removed.
                                if (movedPanel.isEmptyState()) {
                                    removeStep(movedPanel, movedPanel.feedbackView);
                                }

                                CardView destCard = (CardView) movedView;
                                CustomImageView imageView = (CustomImageView) destCard.getChildAt(0);
                                setupMediaClick(destCard, imageView, panel.thumbnailStrip, mediaItem, panel);
                                mediaByView.put(movedView, panel);

                                int dropTarget;
                                // A drop with no slot (-1) or slot 0 puts the card at child 1,
                                // just after the capture frame.
                                if (dropIndex <= 0) {
                                    dropTarget = 1;
                                } else {
                                    dropTarget = dropIndex;
                                }

                                // The card is detached from its current parent first, because
                                // addView throws when the view still has a parent.
                                currentParent.removeView(movedView);
                                strip.addView(movedView, dropTarget);

                                removeDropPlaceholder(true);
                                imageView.setBackgroundResource(R.color.media_drag_placeholder_color);
                                movedView.setVisibility(View.VISIBLE);

                                imageView.fadeIn(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        imageView.setBackgroundResource(0);
                                    }
                                });

                                saveDelayed(true);
                                dropIndex = -1;
                                // Both panels, source and target, get updateLimit 100 ms after the
                                // drop.
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        movedPanel.updateLimit();
                                        panel.updateLimit();
                                    }
                                }, 100L);
                            }
                            break;

                        // Every listener that accepted DRAG_STARTED receives this, whether or not
                        // the drop succeeded. It resets the scroll flags, shows the dragged card
                        // again, takes any leftover placeholder out of its host and saves.
                        case DragEvent.ACTION_DRAG_ENDED:
                            isScrollingDown = false;
                            isScrollingUp = false;
                            isDragging = false;

                            strip.setLayoutTransition(null);
                            hideOverlays();

                            View draggedView = (View) event.getLocalState();
                            if (draggedView != null) {
                                draggedView.setVisibility(View.VISIBLE);
                            }

                            event.getResult();
                            resetBackground();

                            if (dragPlaceholder.getParent() != null) {
                                LinearLayout placeholderHost = (LinearLayout) dragPlaceholder.getParent();
                                placeholderHost.setLayoutTransition(null);
                                placeholderHost.removeView(dragPlaceholder);
                            }

                            saveDelayed(true);
                            break;

                        case DragEvent.ACTION_DRAG_EXITED:
                            dropIndex = -1;
                            resetBackground();

                            break;
                    }
                    return true;
                }

                public void highlightBackground() {
                    panel.feedbackView.setBackgroundColor(dragHighlightColor);
                }

                public void resetBackground() {
                    panel.feedbackView.setBackgroundColor(Color.WHITE);
                }
            });

            if (items != null && items.length() > 0) {
                int count = items.length();
                // itemCount is always 0 here because this branch runs only when select is false,
                // so every entry in items is added.
                for (int i = itemCount; i < count; i++) {
                    JSONObject itemData = items.optJSONObject(i);
                    View itemView = AttachmentSearchPopup.createItemView(getContext(), inflater, itemData);
                    panel.addEntry(itemData, itemView, select);
                }
            }
        }

        panel.bodyView = feedbackView.findViewById(R.id.btn_clear);

        if (panel.captionField != null) {
            // Every editor is inflated from the same layout, so its fields share view ids. With
            // state saving on, a restore would copy the same text into every step; text comes only
            // from title and body.
            panel.captionField.setSaveEnabled(false);
            panel.captionField.setHint(LocalizedStrings.getLocalizedString(localizer, R.string.direction_title_placeholder, new Object[0]));
            panel.captionField.setText(title);

            View.OnFocusChangeListener focusListener = (view, state) -> setStepVisibleFlag(panel, view, state);

            EditTextBinding watcher = new EditTextBinding(panel.captionField, null, focusListener);
            watcher.handler = new Handler();
            panel.captionField.addTextChangedListener(new EmptyStateWatcher() {
                @Override
                public void onEmptyChanged(boolean empty) {
                    panel.onTextEmptyChanged(empty);
                }
            });

            panel.captionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // An empty title clears focus and closes the keyboard. Otherwise focus moves
                    // to this panel's description field, with the cursor at the end. Returning
                    // false leaves the default action handling in place.
                    if (TextUtils.isEmpty(panel.captionField.getText())) {
                        if (TextUtils.isEmpty(panel.captionField.getText())) {
                            panel.captionField.clearFocus();
                            hideKeyboard();
                        }
                    } else {
                        panel.inputField.post(new Runnable() {
                            @Override
                            public void run() {
                                panel.inputField.requestFocus();

                                if (!TextUtils.isEmpty(panel.inputField.getText())) {
                                    panel.inputField.setSelection(panel.inputField.getText().length());
                                }
                            }
                        });
                    }
                    return false;
                }
            });
        }

        final EditText descriptionField = (EditText) feedbackView.findViewById(R.id.edit_text_description);
        descriptionField.setSaveEnabled(false);

        if (select) {
            descriptionField.setHint(LocalizedStrings.getLocalizedString(localizer, R.string.direction_group_field_placeholder, new Object[0]));
        } else {
            descriptionField.setHint(LocalizedStrings.getLocalizedString(localizer, R.string.direction_field_placeholder, new Object[0]));
        }

        if (select) {
            // Group names are forced to upper case and cut at maxCount characters (30 unless
            // maxCount is changed).
            InputFilter[] filters = {new InputFilter.AllCaps(), new InputFilter.LengthFilter(maxCount)};
            descriptionField.setFilters(filters);
        }

        if (body == null || TextUtils.isEmpty(body)) {
            panel.bodyView.setVisibility(View.VISIBLE);
        } else {
            descriptionField.setText(body);
            descriptionField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any exception thrown while handling the edit is passed to ErrorLogger and does
                // not leave the text callback.
                try {
                    String content = descriptionField.getText().toString();
                    // On Enter, the newline is stripped with setTextKeepState. That edit fires
                    // this callback again, but with no newline left, so it does not loop. An empty
                    // field hides the keyboard. Enter on the last editor calls addDirectionButton;
                    // any other editor moves focus to the next editor's description field.
                    boolean containsEnter = content.contains("\n");

                    if (containsEnter) {
                        String sanitized = content.replace("\n", "");
                        boolean isEmptyText = TextUtils.isEmpty(sanitized);
                        descriptionField.setTextKeepState(sanitized);

                        // focus next

                        if (isEmptyText) {
                            InputMethodUtils.hideKeyboard(descriptionField);
                        } else {
                            int size = directionEditors.size();

                            int index = directionEditors.indexOf(panel);

                            if (index == size - 1 && containsEnter) {
                                addBlankDirection(containsEnter, isEmptyText);
                            } else {

                                final EditText nextDirectionTitle = directionEditors.get(index + (containsEnter ? 1 : 0)).inputField;

                                nextDirectionTitle.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        nextDirectionTitle.requestFocus();
                                        if (!TextUtils.isEmpty(nextDirectionTitle.getText())) {
                                            nextDirectionTitle.setSelection(nextDirectionTitle.getText().length());
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable t) {
                    ErrorLogger.log(t);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final View reorderButton = feedbackView.findViewById(R.id.btn_reorder_edit);
        final View reorderButtonTouchArea = feedbackView.findViewById(R.id.btn_reorder_edit_touch_area);

        panel.actionView = reorderButton;
        panel.primaryView = reorderButtonTouchArea;

        panel.isExpanded = select;

        // setClipToOutline needs API 21, so on older versions the rounded background does not clip
        // the contents.
        final FrameLayout frame = new FrameLayout(getActivity());
        frame.setBackgroundResource(R.drawable.image_view_rounded_corners_bg_clear);

        if (AndroidVersions.lollipopOrLater) {
            frame.setClipToOutline(true);
        }

        panel.widthTarget = frame;

        View touchFeedback = getInflater().inflate(R.layout.view_touch_feedback, null);

        View buttonView = inflateDirectionButton(true);

        frame.addView(buttonView);
        frame.addView(touchFeedback, new FrameLayout.LayoutParams(cardWidth, cardHeight));

        panel.overlayView = buttonView.findViewById(R.id.btn_camera_danger_container);
        panel.badgeView = (AppCompatImageView) panel.overlayView.findViewById(R.id.image_view_icon);
        panel.titleView = (TextView) panel.overlayView.findViewById(R.id.text_view_label);

        if (imagesContainer != null) {
            // The capture frame is added to the image strip before any media card. The drop logic
            // reserves child 0 for it.
            imagesContainer.addView(frame, new LinearLayout.LayoutParams(cardWidth, cardHeight));
        }

        touchFeedback.setClickable(true);
        touchFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginCapture(panel, frame, true);
            }
        });

        View.OnFocusChangeListener descriptionFocusListener = (view, state) -> setStepHiddenFlag(panel, view, state);

        new EditTextBinding(descriptionField, null, descriptionFocusListener);
        if (select) {

            descriptionField.addTextChangedListener(new EmptyStateWatcher() {
                @Override
                public void onEmptyChanged(boolean isEmpty) {
                    if (isEmpty) {
                        panel.bodyView.setVisibility(View.VISIBLE);
                    } else {
                        panel.bodyView.setVisibility(View.GONE);
                    }
                }
            });

        } else {
            panel.bodyView.setVisibility(View.GONE);
        }

        View.OnClickListener clearCallback = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeStep(panel, feedbackView);
            }
        };

        panel.bodyView.setOnClickListener(clearCallback);

        if (panel.anchorView != null) {
            panel.anchorView.setOnClickListener(v -> showStepMenu(selectorView, panel, clearCallback, v));
        }

        if (media != null) {

            int length = media.length();

            for (int i = 0; i < length; i++) {
                JSONObject mediaRef = media.optJSONObject(i);
                if (mediaRef != null) {
                    MediaItem mediaItem = new MediaItem(mediaRef);
                    mediaItem.json = mediaRef;

                    CardView addMediaCard = addMediaCard(imagesContainer, mediaItem, panel);

                    panel.itemViews.put(addMediaCard, mediaItem);
                    panel.cardViews.add(addMediaCard);
                }
            }

            panel.onVisibilityChanged(length > 0, false);

        }

        feedbackView.setPivotY(0f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = rowsBottomSpacing;

        feedbackView.setLayoutParams(params);

        // Groups are dragged by primaryView, steps by their number container. directionEditors is
        // updated at the same position, so both orders stay aligned.
        if (select) {
            directionsContainer.addDraggableView(feedbackView, panel.primaryView);
        } else {
            if (position != -1) {
                directionsContainer.addDraggableView(feedbackView, panel.dividerView, position);
            } else {
                directionsContainer.addDraggableView(feedbackView, panel.dividerView);
            }
        }

        panel.inputField = descriptionField;

        // The first editor is labelled 1. An appended step after a group starts again at 1; after
        // another step it takes that step's number plus one. Inserts at a position are numbered by
        // renumberSteps instead.
        if (directionEditors.size() == 0) {
            applyIconText(directionsCheck);
            if (!select) {
                panel.counterView.setText("1");
            }

        } else if (position == -1) {
            int lastIndex = directionEditors.size() - 1;
            ThumbnailPanel lastEditor = directionEditors.get(lastIndex);

            if (lastEditor.isExpanded) {

                if (panel.counterView != null) {
                    panel.counterView.setText("1");
                }

            } else {
                if (lastEditor.counterView != null) {
                    int currentCount = Integer.parseInt(lastEditor.counterView.getText().toString());
                    int newCount = currentCount + 1;
                    if (panel.counterView != null) {
                        panel.counterView.setText(Integer.toString(newCount));
                    }
                }
            }
        }

        if (position != -1) {
            directionEditors.add(position, panel);
        } else {
            directionEditors.add(panel);
        }

        if (focus) {

            // Focus is requested in a posted task, so it runs after the new view has been added to
            // the layout.
            Runnable r = () -> focusStepInput(moveCursor, showKeyboard, descriptionField, isLast, frame, touchFeedback, panel, position);

            feedbackView.setVisibility(View.VISIBLE);

            descriptionField.post(r);

            scheduleSave();
        }

        currentScale = -1;

        if (position != -1) {
            renumberSteps();
        }
    }
    private int cardSpacing;
    private View bottomView;

    /**
     * Cards are keyed by the media item's "offlineId".
     */
    Map<Long, CardView> cardViews = new HashMap<>();

    private int highlightColor;
    boolean directCapture;
    private View snackbarAnchor;


    private String[] pickerOptions, stabilizationOptions;
    float highlightAmount = -1f;
    Object pendingLock = new Object();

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

    // Property handling

    private static void setStepVisibleFlag(ThumbnailPanel p, View v, boolean should) {
        p.setPrimaryVisible(should, true);
    }

    private static void setStepHiddenFlag(ThumbnailPanel p, View v, boolean should) {
        p.setPrimaryVisible(should, true);
    }

    // Menu actions (materials and directions)

    private void showStepMenu(View v, ThumbnailPanel p, View.OnClickListener onRemoveListener, View coverView) {
        PopupMenu menu = new PopupMenu(getActivity(), v, Gravity.TOP | Gravity.END);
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
            DialogUtils.showListDialogWithSelection(getActivity(), LocalizedStrings.getString(R.string.force_speed, localizer), i, (dialogInterface, i1) -> applySpeedChoice(p, dialogInterface, i1), pickerOptions);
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
            DialogUtils.showListDialogWithSelection(getActivity(), LocalizedStrings.getString(R.string.force_stabilization, localizer), i, (dialogInterface, i1) -> applyStabilizationChoice(p, dialogInterface, i1), stabilizationOptions);
        } else if (id == R.id.action_delete) {
            DialogUtils.showConfirmDialogRes(getActivity(), R.string.are_you_sure_you_want_to_delete, (dialogInterface, i) -> notifyDeleteConfirmed(listener, p, dialogInterface, i));
        } else if (id == R.id.action_move_up || id == R.id.action_move_down) {
            // The list and directionsContainer are both moved by the same index, so a child's index in
            // directionsContainer must equal its index in directionEditors. The view is removed before
            // being re-added so that nextPosition counts positions without it. position is the
            // value captured when the menu opened.
            int nextPosition = id == R.id.action_move_up ? position - 1 : position + 1;
            Collections.swap(directionEditors, position, nextPosition);
            directionsContainer.removeView(p.feedbackView);
            directionsContainer.addView(p.feedbackView, nextPosition);
            renumberSteps();
            scheduleSave();
        } else if (id == R.id.action_add_gif) {
            if (p.isFull()) {
                ToastUtils.showToastRes(getActivity(), R.string.maximum_videos);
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
                    maybeStartPreview();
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
                    if (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
                        ((CraftItemTabFragment) getParentFragment()).showCollectionsMask();
                    }
                }
            });
            // The keyboard and toolbar are hidden and the collections mask is lifted before the
            // panel is shown.
            hideKeyboard();
            hideToolbar();
            if (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
                ((CraftItemTabFragment) getParentFragment()).hideCollectionsMask();
            }
            getPanel().show();
            maybeStopPreview();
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
                scrollToView(directionsButtons, isFirstChild, isResumed);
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
                scrollToView(directionsButtons, isFirstChild, isResumed);
            } else {
                ((BaseActivity) getActivity()).requestKeyboardState(input, hasFocus4, paramBoolean -> focusStepTextDeferred(input, confirmPressed, p, isFirstChild, isResumed, paramBoolean));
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
        scrollToView(directionsButtons, isFirstChild, liveVisible);
    }

    private void focusStepTextDeferred(EditText input, int which, ThumbnailPanel p, boolean isFirstChild, boolean liveVisible, boolean hasFocus) {
        input.post(() -> focusStepTextNow(input, which, p, isFirstChild, liveVisible));

        if (which == -1) {
            scrollToView(directionsButtons, isFirstChild, liveVisible);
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
                directionsContainer.removeView(containerView);
                renumberSteps();

                if (directionEditors.size() == 0) {
                    applyFallbackIcon(directionsCheck);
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
    private void restoreRemovedStep(Pair<Integer, ?> removed) {
        if (removed != null) {
            Object item = removed.second;
            if (item instanceof ThumbnailPanel) {
                ThumbnailPanel p = (ThumbnailPanel) item;
                View stepView = p.feedbackView;
                stepView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                stepView.requestLayout();
                directionsContainer.addView(stepView, removed.first.intValue());
                stepView.setScaleY(0f);
                stepView.animate().setInterpolator(new DecelerateInterpolator()).scaleY(1f).setDuration(300).start();
                directionEditors.add(removed.first.intValue(), p);
                renumberSteps();
            } else if (item instanceof MaterialRow) {
                MaterialRow row = (MaterialRow) item;
                View rowView = row.container;
                rowView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                rowView.requestLayout();
                rowView.setScaleY(0f);
                rowView.animate().setInterpolator(new DecelerateInterpolator()).scaleY(1f).setDuration(300).start();
                materialsContainer.addView(rowView, removed.first.intValue());
                materialRows.add(removed.first.intValue(), row);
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
            if (p.counterView != null) {
                p.counterView.setText(Integer.toString(number));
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
        final CustomImageView imageView = new CustomImageView(getActivity());
        imageView.setVideoAutoPlayable(false);
        imageView.setBackgroundResource(R.color.core_light);
        final CardView card = new CardView(getContext());
        card.setRadius(cachedCount);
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
                InputMethodUtils.hideKeyboard(getActivity());

                // Clip data item holding the card's tag
                String tag = (String) card.getTag();
                ClipData.Item item = new ClipData.Item(tag);

                // Create clipboard data
                ClipData data = new ClipData(tag, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN }, item);

                ImageDragShadow dragShadow = new ImageDragShadow(imageView, cachedCount);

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

    private int insetWidth, captureQuality;

    boolean isPublishing;
    private TextView coverLabel;

    int headerHeight;

    boolean audioApplied;

    private boolean isZooming = false;
    private TextView ingredientCountText;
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
    String titleHint = LocalizedStrings.getString(R.string.title);
    String headerTitle = LocalizedStrings.getString(R.string.header_materials);
    String stepsLabel = LocalizedStrings.getString(R.string.header_steps);
    int imageColumns = 1;
    ViewUtils.Size fullSizeMetrics;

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
                                DialogUtils.showConfirmDialogRes(getContext(), R.string.delete_media_confirm_message, new DialogInterface.OnClickListener() {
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
        InputMethodUtils.hideKeyboard(getActivity());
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
        PermissionUtils.requestCameraPermissions(getActivity(), new FinishCallback() {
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
                           getBaseActivity2().lockPortrait();
                       }

                       // The camera is put in cover mode only when the request came from the cover
                       // container.
                       cameraView.setCoverPhoto(sourceView.equals(coverPhotoContainer));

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
                           modalContainer.loadGalleryWhenReady();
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
                                       Window window = getActivity().getWindow();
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
        PermissionUtils.requestCameraPermissions(getActivity(), new FinishCallback() {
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
                        if (AndroidVersions.nougatOrLater) {
                            coverFile = FileUtils.getFilesDirFile(getActivity(),
                                    FileUtils.newFileName("cover", "jpg"));
                            coverPhotoUri = FileUtils.getProviderUri(
                                    getActivity(), coverFile);
                        } else {
                            coverPhotoUri = FileUtils.createImageUri(getActivity());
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
        headerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        insetSizeMetrics = ViewUtils.getImageSizeWithPadding(getContext(),
                contentWidth, headerHeight);
        insetWidth = insetSizeMetrics.width;
        captureQuality = insetSizeMetrics.height;

        fullSizeMetrics = ViewUtils.getImageSizeWithPadding(getContext(),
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

        float gridPadding = ResourceUtils.getDimension(R.dimen.spacing_inset_half);
        float iconSize = ResourceUtils.getDimension(R.dimen.direction_button_image_size);
        int screenWidth = ScreenUtils.getDisplayMetrics(getActivity()).widthPixels;
        float splitWidth = (screenWidth - (iconSize + gridPadding)) - (5 * cardSpacing);
        cardWidth = Math.round(splitWidth / 3.0f);

        ViewUtils.Size imageSize = ViewUtils.getAlignedSizeUp(cardWidth, 1.3333334f);
        // The aligned width replaces cardWidth, and the aligned height is stored in cardHeight.
        cardWidth = imageSize.width;
        cardHeight = imageSize.height;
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
            ErrorLogger.log(ex);
            return 0;
        }
    }

    /**
     * The toolbar stays on top of the content, so scroll offsets are measured below it.
     */
    private View getHeaderView()
    {
        return toolbar;
    }


    /**
     * For example, a top of 1200 px at density 2 gives 1200 - 160 - height. With adjust off, the
     * 80 dp is not subtracted.
     */
    public int computeScrollY(View view, boolean adjust)
    {
        int scrollY = ViewUtils.getAbsoluteTop(view);
        if(adjust) {
            scrollY -= ScreenUtils.dpToPx(getContext(), 80);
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
        if(NetworkUtils.hasConnectedNetwork(getContext()) && !autoSaveSwitch.isChecked()) {
            if (dirtyViews.size() > 0)
            {
                for (final View view : dirtyViews) {
                    if(!getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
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
        scheduleAutoSave(getActivity(), true, checkChanges);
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
                if(getActivity()==null) {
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
            ErrorLogger.log(ex);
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
                BroadcastManagerHelper.triggerItemWillFirstSave(getContext(), offlineId, busyState);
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
                ErrorLogger.log(e);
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
                ErrorLogger.log(ex);
            }

            if(getParentFragment()!=null && getParentFragment() instanceof CraftItemTabFragment) {
                ((CraftItemTabFragment)getParentFragment()).setCraftItem(craftData);
            }

            SessionManager.getInstance().putOfflineItem(craftData);

            try {
                BroadcastManagerHelper.triggerItemUpdate(getAppContext(), craftData, offlineId);
            }
            catch(Throwable ex) {
                ErrorLogger.log(ex);
            }

            CraftApplication.requireInstance().getJobManager().addJob(
                    new SaveCraftJob(craftData, getCraftItemKey(), autoSaveSwitch.isChecked()));
        }
        catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }



    /**
     * Collects every missing part into one message. It scrolls only to the first one, checked in a
     * fixed order: cover, title, materials, steps.
     */
    private boolean validateCraft()
    {
        checkIcons.clear();
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(completeHint + "\n");

        boolean result = true;
        IconTextView firstInvalidField = null;
        if(coverJson ==null) {
            firstInvalidField = coverPhotoCheck;
            errorMessage.append("\n- "+coverPhotoLabel);
            result = false;
        }
        if(TextUtils.isEmpty(titleEditText.getText())){
            if(firstInvalidField==null) {
                firstInvalidField = titleCheck;
            }
            errorMessage.append("\n- "+titleHint);
            result = false;
        }
        if(!rowsEmpty(materialRows)) {
            if(firstInvalidField==null) {
                firstInvalidField = materialsCheck;
            }
            errorMessage.append("\n- "+headerTitle);
            result = false;
        }
        if(!rowsEmpty(directionEditors)) {
            if(firstInvalidField==null) {
                firstInvalidField = directionsCheck;
            }
            errorMessage.append("\n- "+stepsLabel);
            result = false;
        }

        if(firstInvalidField!=null)
        {
            int scrollY = -1;
            // Cover scrolls to the top, title scrolls just past the cover (coverHeight) and takes
            // focus, and materials and steps scroll to the page footer and page header.
            if(firstInvalidField.equals(coverPhotoCheck)) {
                scrollY = 0;
            }
            else if (firstInvalidField.equals(titleCheck)) {
                scrollY = coverHeight;
                titleEditText.requestFocus();
            }
            else if(firstInvalidField.equals(materialsCheck)) {
                scrollY = computeScrollY(pageFooter, true);
            }
            else if(firstInvalidField.equals(directionsCheck)) {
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
            final Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
            shakeAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {}
            });
            // Drops every pending callback and message on mainHandler before the dialog is shown.
            mainHandler.removeCallbacksAndMessages(null);

            // The dialog is shown only while the host activity exists and is not finishing. The
            // error message is still built either way.
            if(getActivity()!=null && !getActivity().isFinishing())
            {
                DialogUtils.showDialogWithHelp(getContext(), errorMessage.toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ForumThreadCommentsListActivity.startDefault(getActivity(), null);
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

        DialogUtils.showConfirmDialogRes(getActivity(), R.string.publish_confirmation_message,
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
                ErrorLogger.log(ex);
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
            ErrorLogger.log(ex);
        }
    }


    public JSONObject getCraftData()
    {
        return fillJson(craftJson);
    }
    /**
     * A single thread, so decode tasks run one at a time in submission order.
     */
    private ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private int contentHeight;
    private Timer pollTimer;
    private SensorManager sensorManager;
    float dragThreshold;
    boolean isDraggingMedia;
    boolean isDefaultCover;
    public boolean directionsOpen = false;

    public boolean isPublic = false;
    int focusedIndex;
    boolean active = true;
    boolean isDirtyFlag = false;

    @Override
    public void onEmpty() {
        // Overlays are not touched while isActivityTransparent() is true.
        if (!isActivityTransparent()) {
            dismissOverlays();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // isDirtyFlag is set only by onSaveInstanceState, which unbinds every binding. They are rebound here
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
                sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            }
            try {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                // Set only after registration succeeds, so a failed attempt is retried on the next
                // call.
                isDraggingMedia = true;
            } catch (Exception e) {
                ErrorLogger.log(e);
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
                ErrorLogger.log(e);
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
    public void onPause() {
        // Media is paused before the player is released, and sensors and the sync timer stop
        // before super.onPause().
        pauseMedia();
        releasePlayer();
        unregisterSensors();
        cancelSyncTimer();
        super.onPause();
    }

    private void pauseMedia() {
        isPublishing = true;
        // hasCover is cleared when isChangingConfigurations() reports true.
        if (getActivity().isChangingConfigurations()) {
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

        if (coverPhoto != null && coverPhoto.isPlaying()) {
            coverPhoto.pausePlayback();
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
    public void onStop() {
        clearHighlights();
        cancelPendingUi();
        super.onStop();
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
            ErrorLogger.log(e);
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // The first candidate is preferred. If neither implements RefreshListener, host keeps its
        // previous value.
        if (getParentFragment() != null && getParentFragment() instanceof RefreshListener) {
            host = (RefreshListener) getParentFragment();
        } else if (getActivity() instanceof RefreshListener) {
            host = (RefreshListener) getActivity();
        }
    }

    @Override
    public void onDetach() {
        active = false;
        // Each cleanup block has its own try, so a failure in one still lets the rest run.
        try {
            BroadcastManagerHelper.unregisterReceiver(getActivity(), collectionReceiver);
            if (bindings != null) {
                for (EditTextBinding binding : bindings) {
                    binding.unbind();
                    if (binding.handler != null)
                        binding.handler.removeCallbacksAndMessages(null);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        try {
            if (cameraView != null) {
                cameraView.release();
                cameraView.closeCamera(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // dirtyViews and host are cleared only when footerView2 exists.
        if (footerView2 != null) {
            footerView2.setVisibility(View.GONE);
            try {
                if (cameraView != null)
                    cameraView.stopCamera();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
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
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (bindings != null) {
            for (EditTextBinding binding : bindings) {
                binding.unbind();
            }
            // Tells onResume() that the bindings were unbound and need rebinding.
            isDirtyFlag = true;
        }
        super.onSaveInstanceState(outState);
    }

    final void showLoadingOverlay() {
        coverProgressBar.setProgress(0);
        coverProgressText.setText("");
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
            String title = titleEditText.getText().toString();
            if (title != null) {
                jsonobj.putOpt("title", title.trim());
            }
            String subtitle = subtitleEditText.getText().toString();
            if (subtitle != null) {
                jsonobj.putOpt("subtitle", subtitle.trim());
            }
            String description = descriptionEditText.getText().toString();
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

            // Copied so that appending capturedPanels leaves directionEditors unchanged. Extra
            // sections are serialized after the direction editors.
            ArrayList<ThumbnailPanel> sections = new ArrayList<>(directionEditors);
            if (capturedPanels != null && capturedPanels.size() > 0) {
                sections.addAll(capturedPanels);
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
            ErrorLogger.log("EditorFragment - JsonObject: " + jsonobj.toString());
        } catch (Exception e) {
            // Any exception is only logged. The caller still gets the object, filled as far as it
            // got, and cannot tell that it is incomplete.
            ErrorLogger.log("Error creating json", e);
        }
        return jsonobj;
    }

    View focusView;
    Handler saveHandler = new Handler();

    /**
     * Shows or hides the editor's own toolbar. An editor inside a craft item has none.
     */
    public void setSaving2(boolean visible) {
        if (visible) {
            scheduleHide();
        } else {
            hideToolbar();
        }
    }

    /**
     * A media preview counts as open from the end of its zoom-in until dismissModal finishes.
     */
    private boolean isPreviewOpen() {
        return isZooming;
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
        if (bottomSheet != null && bottomSheet.isShown()) {
            // Any earlier re-show is dropped so that only one is queued. This clears every other
            // pending saveHandler message as well.
            saveHandler.removeCallbacksAndMessages(null);
            saveHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditorFragment.this.bottomSheet.setPopupScale(true, true);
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
                boolean visible = bottomSheet.isShown();
                if (visible) {
                    // The second argument here is always true, because it is passed only after
                    // visible was checked.
                    this.bottomSheet.setPopupScale(false, visible);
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

    private static int ANIMATION_DURATION_MS = 2000;
    Long offlineIdCounter;
    boolean isUploading;
    boolean hasExistingContent;
    View cameraFrame;
    ItemPickerPopup<JSONObject> pickerDialog;
    ItemPickerPopup.DataSource pickerDataSource;
    List<JSONObject> mediaItems;
    int listHeight;
    private int secondaryColor;
    View textPanel;
    private View switchLabel;
    private TextView cameraHint;
    private int scrollOffset;
    FrameLayout contentFrame;
    private TextView doneLabel;
    private View captionRow;
    private int highlightColor2;

    // Popup / tooltip
    private PopupWindow popupWindow;
    private TextView popupLabel;
    private List<View> animatingViews;
    private View switchContainer;
    boolean isBusy2 = false;
    private int pageIndex = 0;
    private int completionPercent = 0;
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
    int frameIndex = 0;
    int pendingCaptures = 0;
    float dragStartY = -1.0F;
    ExecutorService uploadExecutor = Executors.newFixedThreadPool(3);
    LocaleInfo contentLanguage;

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

    public interface SessionProvider {
        EditorSession getSession();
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

        if (!TextUtils.isEmpty(titleEditText.getText())) {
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
        animateIconColor(views, successColor);
    }

    private void applyFallbackIcon(IconTextView views) {
        views.setText(checkIcon);
        animateIconColor(views, checkColor);
    }

    private boolean canShowDialog() {
        try {
            // The ternary binds loosest, so the whole && chain is its condition. A
            // non-BaseActivity host, or any exception, yields false.
            return getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof BaseActivity ? !((BaseActivity) getActivity()).isPaused() : false;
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
        if (pickerDialog != null && pickerDialog.isShown()) {
            pickerDialog.hide();
            releasePlayer();
        } else if (busy) {
            stopVideoTrim(true, false);
        } else if (bottomSheet != null && bottomSheet.isShown()) {
            bottomSheet.hide();
        } else if (isLocked) {
            hidePublishMessage();
        } else if (awaitingDismiss) {
            hideWithAnimation(null);
        } else if (isLoading()) {
            dismissPanel();
        } else if (isCameraActive()) {
            // Handle camera states
            if (cameraView != null && cameraView.handleBackPress()) {
                return true;
            }
            if (modalContainer != null && cameraView != null &&
                      modalContainer.isOpen() && cameraView.hasPreviewContent()) {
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
            getActivity().overridePendingTransition(0, 0);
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
        getActivity().overridePendingTransition(0, 0);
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
                ? -(contentWidth * 2 + getResources().getDimensionPixelSize(R.dimen.tooltip_margin_right))
                : anchor.getWidth() + getResources().getDimensionPixelSize(R.dimen.tooltip_margin_right);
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
    public void onReceive(Intent intent, boolean cameraActive) {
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
            InputMethodUtils.hideKeyboard(getActivity());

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
        if (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment) getParentFragment()).showHeader();
        }
    }

    public void openNextStep() {
        if (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment) getParentFragment()).hideHeader();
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
            adapter.setLocale(language);
        }

        doneLabel.setText(R.string.video_editor);
        countLabel.setText(sectionTitle);
        bindPublishState(craftJson);

        titleEditText.setHint(titleHint);
        subtitleEditText.setHint(LocalizedStrings.getLocalizedString(language, R.string.subtitle));

        descriptionEditText.setHint(LocalizedStrings.getLocalizedString(language, R.string.story_behind));
        addIngredientsTextView.setText(LocalizedStrings.getLocalizedString(language, R.string.add_materials));
        recordStepTextView.setText(LocalizedStrings.getLocalizedString(language, R.string.record_step));
        writeStepTextView.setText(LocalizedStrings.getLocalizedString(language, R.string.write_step));
        coverPhotoHintTextView.setText(LocalizedStrings.getLocalizedString(language, R.string.take_photo_or_video));

        directionsHeaderTitle.setText(stepsLabel);
        materialsHeaderTitle.setText(headerTitle);

        String headline = LocalizedStrings.getLocalizedString(language, R.string.headline);
        addMaterialGroupTextView.setText(headline);
        addDirectionGroupTextView.setText(headline);
        addMaterialTextView.setText(LocalizedStrings.getLocalizedString(language, R.string.add_material));
        addDirectionTextView.setText(LocalizedStrings.getLocalizedString(language, R.string.add_direction));
        updateTitle();

        collectionTitleTextView.setText(LocalizedStrings.getLocalizedString(language, R.string.select_a_board));
        syncOnlyWifiTextView.setText(LocalizedStrings.getLocalizedString(language, R.string.sync_on_wifi_only_message));
        ingredientCountText.setText(LocalizedStrings.getLocalizedString(language, R.string.edit_photo_location));
        updateButtonLabels();

        tagLabel.setText(LocalizedStrings.getLocalizedString(language, R.string.create_new_collection));
        searchField.setHint(LocalizedStrings.getLocalizedString(
            language, R.string.new_board_hint,
            CraftApplication.requireInstance().getConfiguration().displayName()));

        if (headerLabel != null) {
            headerLabel.setText(LocalizedStrings.getLocalizedString(language, R.string.success_publish));
        }
        if (publishMessageText != null) {
            publishMessageText.setText(LocalizedStrings.getLocalizedString(language, R.string.success_publish_desc));
        }

        if (bottomSheet != null) {
            bottomSheet.updateStrings(newLocale);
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

    /**
     * Lays the editor's content out in the craft language's direction, right to left for Arabic
     * or Hebrew, and keeps that language for tracking.
     */
    private void bindLocale(LocaleInfo locale) {
        contentLanguage = locale;
        ViewUtils.applyLayoutDirection(bottomBar, locale);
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
            if (isPreviewShown && getActivity() != null && !getActivity().isFinishing()) {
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
                            addBlankDirection(attached, attached, visible);
                        }
                    }
                });
            } else {
                addBlankDirection(true, true, visible);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    boolean readOnly;

    public boolean isEditable() {
        return !readOnly;
    }

    Long languageRootId;
    int dragPosition;
    MediaPlayer mediaPlayer;
    float lastSensorValue;
    String selectBoardHint = LocalizedStrings.getString(R.string.select_a_board, new Object[0]);
    boolean fromTimelineFilter = false;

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
                    ToastUtils.showToast(EditorFragment.this.getContext(), "Approved");
                    dismissBaseDialog();
                }

                @Override
                public void onComplete(ApiResponse response) {
                    DialogUtils.showRequestError(EditorFragment.this.getContext(), response.getError());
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
                    ToastUtils.showToast(EditorFragment.this.getContext(), "Approved");
                    dismissBaseDialog();
                }

                @Override
                public void onComplete(ApiResponse response) {
                    DialogUtils.showRequestError(EditorFragment.this.getContext(), response.getError());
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
                IntentLauncher.openVerticalObject(getContext(), craftItem);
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
            LanguageDialogs.showTranslationPickerExcluding(getActivity(), language, locale -> createTranslation(locale));
            return true;
        } else if (itemId == R.id.action_remove_item) {
            if (craftJson == null) return false;
            DialogUtils.showConfirmDialogRes(getActivity(), R.string.warning_item_delete_message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Before deleting, either the child view is shown or the cancel listener is
                    // cleared. onFailure undoes this with hideChild or dismissBaseDialog.
                    if (fromCraftItem) {
                        showChild();
                    } else {
                        setOnCancelListener(null);
                    }
                    CraftItemUtils2.deleteItem(EditorFragment.this.getActivity(), craftJson, new CraftItemUtils2.Callback() {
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
                            GcmNotifications.cancelProgressNotification(EditorFragment.this.getActivity(), offlineId);

                            if (!wasOffline) {
                                CollectionCache.updateCoverMedia(craftJson);
                                if (EditorFragment.this.getActivity() != null) {
                                    EditorFragment.this.getActivity().finish();
                                }
                            } else {
                                if (EditorFragment.this.getActivity() != null) {
                                    EditorFragment.this.getActivity().finish();
                                }
                            }
                            // The broadcast needs both ids. A missing parentRootId is sent as 0.
                            if (itemRootId != null && EditorFragment.this.itemId != null) {
                                BroadcastManagerHelper.triggerItemDeleteDetailed(EditorFragment.this.getActivity(), EditorFragment.this.itemId, itemRootId, offlineId, isPublished, parentRootId != null ? parentRootId : 0L);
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
                                ToastUtils.showErrorToast(EditorFragment.this.getActivity(), failure);
                            }
                        }
                    });
                }
            });
        } else if (itemId == R.id.action_stats) {
            StatsPageActivity.open(getActivity(), craftJson);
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
                        if (EditorFragment.this.getParentFragment() != null && EditorFragment.this.getParentFragment() instanceof CraftItemTabFragment) {
                            ((CraftItemTabFragment) EditorFragment.this.getParentFragment()).saveNewCraftItem(item, locale);
                        } else {
                            // launchEditor takes this as an int: 1 inside NewEditorActivity, 0
                            // otherwise.
                            int isNewEditor = NewEditorActivity.class.isInstance(EditorFragment.this.getActivity()) ? 1 : 0;
                            if (isNewEditor != 0) {
                                NewEditorActivity.launchEditor(EditorFragment.this.getActivity(), item, false, false, 0L, isNewEditor, "translation");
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
                    DialogUtils.showRequestError(EditorFragment.this.getActivity(), response.getError());
                }
            });
            // Tracked when the request is enqueued, before any response arrives.
            AnalyticsHelper.trackEventAsync("Item Create Translation", "Item ID", itemId, "Item Root ID", itemRootId, "Translated From", translatedFrom, "Language", newLanguage);
        } catch (Exception e) {
            ErrorLogger.log("Error adding new translation", e);
        }
    }

    /**
     * Used as the dialog cancel listener; the dialog argument is not read.
     */
    private static void cancelRequest(ApiCall call, DialogInterface dialog) {
        call.cancel();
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
                capture.addListener(new PictureListener() {
                    @Override
                    public void onPictureProcessed(CustomCameraView.PictureSaveTask pictureTask, CustomCameraView.PictureBitmapTask bitmapTask, Throwable t) {
                        if (t != null) {
                            ToastUtils.showToastRes(EditorFragment.this.getContext(), R.string.error_message_favorite);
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
                                            imageView.showDrawable(previewDrawable);
                                            closeModalWith(new ActionListener() {
                                                @Override
                                                public void onAction() {
                                                    pictureTask.addListener(new CameraStateListener() {
                                                        @Override
                                                        public void onFinishSavingPictureBitmap(File file, Uri uri, Bitmap bitmap, boolean isFlipped, Exception ex, long time) {
                                                            mediaItem.uri = uri;
                                                            try {
                                                                json.put("url", uri.toString());
                                                            } catch (Exception e) {
                                                                ErrorLogger.log(e);
                                                            }
                                                            panel.refreshThumbnails();
                                                            bindMediaPreview(imageView, mediaItem, previewDrawable);
                                                            imageView.reloadContent();
                                                            onSaved(json, file, isFlipped);
                                                            IntentLauncher.scanMediaFile(EditorFragment.this.getContext(), file);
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
                ToastUtils.showToast(EditorFragment.this.getActivity(), error.getLocalizedMessage());
            }

            @Override
            public void onClose() {
                onCameraCancelled();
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
            DialogUtils.showPhotoPicker(getContext(), (dialog, which) -> openCamera(anchor, false, fromCard, label), (dialog, which) -> {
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
            focusedIndex = ResourceUtils.getDimensionPixelSize(R.dimen.modal_horizontal_list_width);
        }
        if (listHeight == 0) {
            listHeight = ResourceUtils.getDimensionPixelSize(R.dimen.modal_horizontal_list_height);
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
                capture.addListener(new PictureListener() {
                    @Override
                    public void onPictureProcessed(final CustomCameraView.PictureSaveTask pictureTask, CustomCameraView.PictureBitmapTask bitmapTask, Throwable t) {
                        if (t != null) {
                            ToastUtils.showToastRes(EditorFragment.this.getContext(), R.string.error_capturing_media);
                            --pendingCaptures;
                        } else {
                            bitmapTask.addListener(new BitmapListener() {
                                @Override
                                public void onBitmapReady(Bitmap bitmap) {
                                    final BitmapDrawable previewDrawable = bitmap != null ? new BitmapDrawable(bitmap) : null;
                                    final boolean isFlipped = pictureTask.mirrored;
                                    // An unflipped picture gets a placeholder entry with its
                                    // preview at once. A flipped one is added only after saving,
                                    // using the saved bitmap.
                                    final ModalContainerView.MediaItem mediaEntry = !isFlipped
                                            ? modalContainer.addMedia(pictureTask, null, null, null, null, -1, -1, previewDrawable, isFlipped)
                                            : null;
                                    pictureTask.addListener(new CameraStateListener() {
                                        @Override
                                        public void onFinishSavingPictureBitmap(File file, Uri uri, Bitmap bitmap, boolean isFlipped, Exception ex, long time) {
                                            JSONObject media = buildMediaItemFull(uri, false, focusedIndex, captureQuality, 2);
                                            attachFile(file, media);
                                            if (mediaEntry != null) {
                                                mediaEntry.flagged = isFlipped;
                                                mediaEntry.metadata = media;
                                            } else {
                                                modalContainer.addMedia(pictureTask, media, file, uri, bitmap, -1, -1, null, false);
                                            }
                                            IntentLauncher.scanMediaFile(EditorFragment.this.getContext(), file);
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
                ToastUtils.showToast(EditorFragment.this.getActivity(), error.getLocalizedMessage());
            }

            @Override
            public void onPhotoSaved(File file, Uri uri, Bitmap bitmap, int index, int total, int quality) {
            }

            @Override
            public void onClose() {
                onCameraCancelled();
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
                final ModalContainerView.MediaItem mediaEntry = task.finished
                        ? null
                        : modalContainer.addMedia(null, task, null, null, null, null, -1, -1, null, true);
                task.addListener(new VideoFinishListener() {
                    @Override
                    public void onFinishVideoProcessing(File file, Uri uri, Bitmap bitmap, int index, int total, int quality, boolean failed) {
                        if (failed) {
                            ToastUtils.showToastRes(EditorFragment.this.getContext(), R.string.error_capturing_media);
                        } else {
                            JSONObject media = buildMediaItemFull(uri, true, focusedIndex, captureQuality, quality);
                            attachFile(file, media);
                            if (mediaEntry != null) {
                                mediaEntry.metadata = media;
                                mediaEntry.notifyOwner();
                            } else {
                                modalContainer.addMedia(null, task, media, file, uri, null, -1, -1, null, true);
                            }
                            IntentLauncher.scanMediaFile(EditorFragment.this.getContext(), file);
                        }
                        IntentLauncher.scanMediaFile(EditorFragment.this.getContext(), file);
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
    private void restoreMediaList(ArrayList<ModalContainerView.MediaItem> restoredList) {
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
     * The trimmer is removed from contentFrame only if it is attached to a parent. The field is
     * cleared either way.
     */
    public void removeVideoTrimmer() {
        K4LVideoTrimmer videoTrimmer = this.videoTrimmer;
        if (videoTrimmer != null) {
            if (videoTrimmer.getParent() != null) {
                contentFrame.removeView(this.videoTrimmer);
            }
            this.videoTrimmer = null;
        }
    }
    Float maxScale;
    boolean isNewCraft;
    private View dragHandle;

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Handle at most one reading every 150 ms
        if (lastSaveTime2 != 0 &&
                System.currentTimeMillis() - lastSaveTime2 < 150) {
            return;
        }

        lastSaveTime2 = System.currentTimeMillis();
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // The format is built once, on the first accelerometer reading, and truncates to one
            // decimal, so 2.79 becomes "2.7".
            if (numberFormat == null) {
                numberFormat = new DecimalFormat("#.#");
                numberFormat.setRoundingMode(RoundingMode.DOWN);
            }

            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];

            final float dX = Math.abs(x - lastAccelX);
            final float dY = Math.abs(y - lastAccelY);
            // dragThreshold holds the previous z reading at this point, not a threshold. It is
            // overwritten with the new z below.
            final float dZ = Math.abs(z - dragThreshold);
            final boolean translationX = dX > 0.1f || dY > 0.1f || dZ > 0.1f;

            // While neither the camera nor an animation is active, the idle timer is cancelled.
            // Otherwise only a change above 0.1 on some axis counts as activity.
            if (!isCameraActive && !isAnimating) {
                cancelIdleTimer();
            } else
                if (translationX) {
                    onIdleCheck();
                }

            lastAccelX = x;
            lastAccelY = y;
            dragThreshold = z;

            int flag;
            // The angle is only computed when the horizontal pull is at least half the z reading,
            // because a device lying flat has no usable direction. For example, x=3, y=0, z=6
            // gives 9*4=36 >= 36, so it passes; flat readings give -1 instead.
            if ((lastAccelX * lastAccelX + lastAccelY * lastAccelY) * 4 >= dragThreshold * dragThreshold) {
                // Tilt angle in degrees, normalized to [0, 360)
                flag = 90 - Math.round((float) Math.atan2(-lastAccelY, lastAccelX) * 57.29578f);
                while (flag >= 360) {
                    flag -= 360;
                }
                while (flag < 0) {
                    flag += 360;
                }
            } else {
                flag = -1;
            }
            // columnCount holds the last raw angle, not a column count. An unchanged angle yields
            // -1 here, so an orientation is only posted when the tilt actually moves.
            if (flag != columnCount) {
                columnCount = flag;
                if (flag != -1) {
                    // Snap the angle to one of four orientation codes
                    if (flag > 45 && flag <= 135) {
                        flag = 2;
                    } else if (flag > 135 && flag <= 225) {
                        flag = 1;
                    } else if (flag > 225 && flag <= 315) {
                        flag = 4;
                    } else {
                        flag = 3;
                    }

                }
            } else {
                flag = -1;
            }

            // rowCount holds the last orientation code that was posted, so a repeat of the same
            // code posts nothing.
            if (flag != -1 && rowCount != flag) {

                rowCount = flag;

                final int newOrientation = rowCount;
                // This drops every pending callback and message on mainHandler, not only an
                // earlier orientation post. Only the last code seen within 200 ms reaches
                // setOrientation.
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setOrientation(newOrientation);
                    }
                }, 200);

            }

            if (cameraView != null) {
                cameraView.dispatchSensorEvent(event);
            }

            // draftTitle, draftDate and maxScale hold the reference x, y and z for stillness. The
            // first reading only sets them and arms the still check.
            if (draftTitle == null && draftDate == null && maxScale == null) {

                draftTitle = lastAccelX;
                draftDate = lastAccelY;
                maxScale = dragThreshold;
                isNewCraft = false;

            } else

                // Device held still: notify the camera once
                if (Math.abs(draftTitle - lastAccelX) < 0.9f && Math.abs(draftDate - lastAccelY) < 0.9f && Math.abs(maxScale - dragThreshold) < 0.9f) {

                    // isNewCraft makes handleSensorEvent fire once per still period. It is cleared
                    // whenever movement of 0.9 or more resets the reference.
                    if (!isNewCraft) {

                        draftTitle = lastAccelX;
                        draftDate = lastAccelY;
                        maxScale = dragThreshold;

                        if (cameraView != null) {
                            cameraView.handleSensorEvent(event);
                        }

                        isNewCraft = true;

                    }
                } else {

                    // Movement on any axis of 0.9 or more moves the reference to this reading and
                    // stops the camera's focus timer.
                    draftTitle = lastAccelX;
                    draftDate = lastAccelY;
                    maxScale = dragThreshold;
                    isNewCraft = false;

                    if (cameraView != null) {
                        cameraView.stopFocusTimer();
                    }

                }
        }
    }

    private class ViewJsonPair {
        View view;
        JSONObject json;
    }
    private AudioTrack mediaViewHolder;

    private HashMap<String, AudioTrack> drafts = new HashMap<>();

    /**
     * These hold the previous accelerometer x, y and z. The third one is also the z input to the
     * tilt test.
     */
    float lastAccelX;
    float lastAccelY;
    String draftBody;
    ItemPickerPopup.PickerViewHolder dataSourceCallbacks;
    K4LVideoTrimmer videoTrimmer;

    private ArrayList<JSONObject> audioTracks;

    public void startVideoTrim(final ThumbnailPanel holder, final Uri uri, String s, final boolean createdFile) {

        // busy allows only one trimmer at a time; stopVideoTrim clears it.
        if (busy) {
            return;
        }
        removeVideoTrimmer();
        busy = true;

        videoTrimmer = new K4LVideoTrimmer(getContext());
        contentFrame.addView(videoTrimmer);
        // The trimmer is added fully transparent and becomes visible through ViewAnimations.show
        // below.
        videoTrimmer.setAlpha(0f);

        videoTrimmer.setMaxDuration(5);
        videoTrimmer.setOnTrimVideoListener(new TrimVideoListener() {

            @Override
            public void onTrimStarted() {
                runIfActive(() ->
                        clearCancelListener());
            }

            private void clearCancelListener() {
                setOnCancelListener(null);
            }

            @Override
            public void onError(String message) {
                runIfActive(() ->
                        showTrimError());
            }

            private void showTrimError() {
                stopVideoTrim(false, false);
                DialogUtils.showMessageRes(getActivity(), R.string.crop_video_error);
            }

            @Override
            public void onTrimResult(final Uri uri2, final File file, final int width, final int height) {
                runIfActive(() ->
                        applyTrimmedFile(file, holder, width, height));
            }

            private void applyTrimmedFile(File file, ThumbnailPanel holder2, int width, int height) {

                // stopVideoTrim runs before the file is used, which clears busy and starts the
                // trimmer's fade-out.
                dismissBaseDialog();
                stopVideoTrim(false, true);

                if (file != null) {

                    final boolean exists = file.exists();
                    // Only an existing, non-empty output file is attached to the step; anything
                    // else shows a toast.
                    if (exists && file.length() > 0) {

                        closeModal2();
                        addMediaToStep(holder2, Uri.fromFile(file), file, null, width, height, null, false, 4, false, exists, null);
                        holder2.refreshVisibility();

                    } else {
                        ToastUtils.showToastRes(getActivity(), R.string.error_message_favorite);
                    }
                } else {
                    ToastUtils.showToastRes(getActivity(), R.string.error_message_favorite);
                }
            }

            @Override
            public void onCancel() {
                // Unlike the UI reset, the temporary file is deleted right away, even if the
                // fragment is no longer active.
                runIfActive(() ->
                        restoreTrimmerState());
                // Remove the temporary file made for trimming
                if (createdFile) {
                    final File file = FileUtils.fileFromUri(getActivity(), uri);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }

            private void restoreTrimmerState() {
                stopVideoTrim(true, false);
            }
        });

        if (videoTrimmer != null) {
            videoTrimmer.setVideoURI(uri);

            try {
                // A failure here is only logged. Trimming still proceeds without a destination
                // path set by this method.
                final File file = new File(Environment.getExternalStorageDirectory(), "Craftlog" + File.separator + CraftApplication.requireInstance().getConfigValue());
                videoTrimmer.setDestinationPath(file.getAbsolutePath());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            ViewAnimations.show(videoTrimmer, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // When the trimmer is fully shown, at most one of the camera's switching or
                    // queue playback is stopped.
                    if (cameraView.isSwitching()) {
                        cameraView.stopSwitching();
                    } else if (cameraView.isQueuePlaying()) {
                        cameraView.stopQueue();
                    }

                    videoTrimmer.post(videoTrimmer::onShown);
                }
            });
        }
    }

    public void stopVideoTrim(boolean cameraRefesh, boolean animate) {

        // A second call while idle returns at once, so the fade-out and removal run only once per
        // trim.
        if (!busy) {
            return;
        }
        // busy is cleared before the fade-out ends, so a new startVideoTrim can begin while this
        // trimmer is still fading. That method calls removeTrimmer first.
        busy = !busy;
        if (videoTrimmer != null) {

            if (animate) {
                hideAnimated(!cameraRefesh);
            }
            videoTrimmer.onHide();

            ViewAnimations.fadeOut(videoTrimmer, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The camera is restored only after the fade-out ends, and only when
                    // requested. A cancel requests it, while an error or a result does not.
                    if (cameraRefesh) {
                        cameraView.post(() ->
                                restoreCamera());
                    }
                    contentFrame.post(() ->
                            removeVideoTrimmer());
                }

                private void restoreCamera() {
                    cameraView.restore();
                }
            });
        }
    }

    public void refreshOnConfigChange(Configuration configuration) {
        computeInsets();
        refreshModalPreview();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        refreshOnConfigChange(newConfig);
        if (cameraView != null) {
            // This is posted to the camera view so the flag is applied after the configuration
            // change has been handled. imageColumns is what is passed as the flag.
            cameraView.post(this::applyOrientation);
        }
    }

    private void applyOrientation() {
        cameraView.setOrientationFlag(imageColumns);
    }

    private void maybeStartPreview() {
        if (!isActivityTransparent() && isResumed()) {

            // The preview plays only when stabilizing is on, no audio has been applied yet, the
            // cover is fully on screen and the editor is not locked.
            if (stabilizeEnabled &&
                    !audioApplied &&
                    isPickerOnScreen() &&
                    !isLocked) {
                coverImage.play();
            }
        }
    }

    private void maybeStopPreview() {

        if (stabilizeEnabled && coverImage.isPlaying()) {
    coverImage.stopPlayback();}
    }

    final boolean isPickerOnScreen() {
        // Side effect: currentScale keeps the cover's absolute top, replacing its initial -1.
        currentScale = ViewUtils.getAbsoluteTop(coverImage);
        int md = coverImage.getHeight();
        final float startY = currentScale;
        final float endY = startY + md;

        final int scrollTop = scrollView.getScrollY();
        final int scrollBottom = scrollTop + scrollView.getHeight() + overlayMargin;

        // True only when the whole cover image lies strictly inside the visible scroll window,
        // which is extended downward by overlayMargin. For example, scrollY 200, height 800 and
        // margin 100 give 200..1100; an image at 300 with height 400 (300..700) passes.
        return scrollTop < startY && scrollBottom > endY;
    }

    @Override
    public void onItemClick(ItemPickerPopup.PickerViewHolder viewHolder, JSONObject item, int index) {

        try {
            // The old playing row is unmarked and redrawn before the playback state is cleared,
            // since dragPosition is needed to find it.
            if (currentItem != null) {
                currentItem.put("playing", false);
                pickerDialog.refreshItem(dragPosition);

            }
            currentItem = null;
            dataSourceCallbacks = null;
            dragPosition = 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // Playback state is already reset when the permission check fails, so nothing stays marked
        // as playing.
        if (!checkPermissions()) {
            DialogUtils.showMessageRes(getActivity(), R.string.timeout_error_message);
            return;
        }

        pickerDialog.hideAnimated(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        // The picked id must be a key in drafts, which loadAutomations fills from the same track
        // list. Otherwise get returns null and reading id throws.
        applyAudioSelection(drafts.get(item.optString("id")).id, null);
        releasePlayer();
    }

    private void applyAudioSelection(String audioTrackId, String draftBody) {

        // This does nothing until experienceJson exists; loadAutomations creates it when its
        // response arrives.
        if (experienceJson == null) {
            return;
        }

        try {

            // An empty argument keeps the last stored id, so both keys are always rewritten with
            // some value, which may be null.
            if (!TextUtils.isEmpty(audioTrackId)) {
                this.audioTrackId = audioTrackId;
                experienceJson.put("audioTrackId", audioTrackId);
            }
            else {
                experienceJson.put("audioTrackId", this.audioTrackId);
            }

            if (!TextUtils.isEmpty(draftBody)) {
                this.draftBody = draftBody;
                experienceJson.put("themeId", draftBody);
            }
            else {
                experienceJson.put("themeId", this.draftBody);
            }

            // Once audio is applied, maybeStartPreview no longer plays the cover preview.
            setOnCancelListener(null);
            audioApplied = true;
            maybeStopPreview();
            if (coverImage != null) {
                coverImage.reloadContent();
            }
            scheduleSave();

        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

    }

    protected void loadAutomations() {

        // The flag is set before the request is sent, so a second call does nothing even while the
        // first is in flight. A missing or non-positive itemId returns before the flag is set, so
        // a later call can still load.
        if (automationRequested) {
            return;
        }

        if (itemId == null || itemId <= 0) {
            return;
        }

        automationRequested = true;

        if (pickerDialog != null) {
            contentContainer.removeAllViews();
        }

        Api.getUncached("/api/video/editor/create-automations-simple.json", "craftItemId", itemId, "optimizeFor", "editor").enqueue(new ApiCallback() {

            @Override
            public void onResponse(ApiResponse response) {
                // The response must carry a "result" object; every field below is read from it.
                JSONObject json = response.getJson().optJSONObject("result");

                audioTrackId = json.optString("audioTrackId");
                draftBody = json.optString("themeId");

                try {
                    if (experienceJson == null) {
                        experienceJson = new JSONObject();
                    }
                    // Stabilizing defaults to true when the server omits the flag.
                    experienceJson.put("stabilizeVideo", json.optBoolean("stabilizeVideo", true));

                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }
                audioTracks = JsonResponseUtils.toJsonObjectList(json.optJSONArray("audioTracks"));
                selectedItems = JsonResponseUtils.toJsonObjectList(json.optJSONArray("themes"));

                if (audioTracks != null) {
                    int size = audioTracks.size();

                    for (int a = 0; a < size; a++) {

                        JSONObject jobject = audioTracks.get(a);
                        if (jobject != null) {

                            AudioTrack viewHolder = new AudioTrack();
                            viewHolder.json = jobject;
                            viewHolder.id = jobject.optString("id");
                            viewHolder.url = jobject.optString("url");

                            String id = jobject.optString("id");

                            // Remember the track that is currently selected
                            if (audioTrackId != null && id.equals(audioTrackId)) {
                                mediaViewHolder = viewHolder;
                            }

                            // Tracks are keyed by id, so a duplicate id keeps only the last entry.
                            drafts.put(jobject.optString("id"), viewHolder);
                        }
                    }
                }
                // The picker is built only if the fragment is still active when the response
                // arrives.
                runIfActive(() -> showSongPicker());
            }

            private void showSongPicker() {
                ItemPickerPopup.PickerBuilder builder = new ItemPickerPopup.PickerBuilder<JSONObject>(getActivity(), contentContainer)
                        .setTitle(LocalizedStrings.getString(R.string.song_picker_title, new Object[0]))
                        .setBackgroundColor(ResourceUtils.getColor(R.color.white))
                        .setListener(new ItemPickerPopup.PickerListener() {

                            @Override
                            public void onHidden() {
                                maybeStartPreview();
                            }

                            @Override
                            public void onShown() {
                                maybeStopPreview();
                            }
                        })
                        .setItems(audioTracks).setItemCallback(EditorFragment.this);

                pickerDialog = builder.build();
            }
        });
    }

    @Override
    public int getLayoutRes() {
        return R.layout.list_item_picker_view_audio;
    }

    @Override
    public void onBindItem(final ItemPickerPopup.PickerViewHolder viewHolder, final JSONObject item, final int position) {

        final CustomImageView artworkView = (CustomImageView) viewHolder.findView(R.id.picture);
        final IconTextView playIcon = (IconTextView) viewHolder.findView(R.id.play_icon);
        final IconTextView pauseIcon = (IconTextView) viewHolder.findView(R.id.pause_icon);

        final View.OnClickListener pauseClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    // Tapping the item that is already loaded resumes the existing player instead
                    // of reloading it.
                    if (item.equals(currentItem) && mediaPlayer != null) {
                        mediaPlayer.start();
                        attachPauseClick();
                    } else {

                        String id = item.optString("id");
                        final AudioTrack objectData = drafts.get(id);

                        //clean up old data
                        final ItemPickerPopup.PickerViewHolder previous = dataSourceCallbacks;
                        // The previous holder is captured before the fields are overwritten, so
                        // its icons can be reset afterwards.
                        Runnable clean = () -> resetIcons(previous);

                        if (currentItem != null) {
                            currentItem.put("playing", false);
                            if (pickerDialog != null) {
                                pickerDialog.refreshItem(dragPosition);
                            }
                        }

                        item.put("playing", true);
                        currentItem = item;
                        dataSourceCallbacks = viewHolder;
                        dragPosition = position;

                        //release media player, if any
                        releasePlayer();
                        clean.run();

                        preparePlayback(objectData.url);
                        attachPauseClick();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

            private void preparePlayback(String url2) throws IOException {

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(getActivity(), Uri.parse(url2));
                mediaPlayer.setOnPreparedListener(mp -> startOnPrepared(mp));
                mediaPlayer.prepareAsync();
            }

            private void startOnPrepared(MediaPlayer mp) {
                // The listener is cleared so that a later prepare on this player does not start it
                // again.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.start();
            }

            private void attachPauseClick() {
                artworkView.setOnClickListener(v -> resetPlayControl(artworkView, this, playIcon, pauseIcon, v));
                ViewUtils.showOneHideOther(pauseIcon, playIcon);
            }

            private void resetPlayControl(CustomImageView artworkView, View.OnClickListener pauseClick, IconTextView playIcon, IconTextView pauseIcon, View v) {
                try {

                    pausePlayer();
                    artworkView.setOnClickListener(pauseClick);
                    ViewUtils.showOneHideOther(playIcon, pauseIcon);

                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

            private void resetIcons(ItemPickerPopup.PickerViewHolder old) {

                if (old != null) {

                    ViewUtils.showOneHideOther(
                            (IconTextView) old.findView(R.id.play_icon),
                            (IconTextView) old.findView(R.id.pause_icon));
                }
            }
        };

        final View.OnClickListener resetClick = v -> resetPlayControl(artworkView, pauseClick, playIcon, pauseIcon, v);
        // Icons and click handling are rebuilt from the stored "playing" flag, so a rebound row
        // matches the current playback state.
        if (item.optBoolean("playing")) {

            ViewUtils.showOneHideOther(pauseIcon, playIcon);
            artworkView.setOnClickListener(resetClick);

        } else {

            ViewUtils.showOneHideOther(playIcon, pauseIcon);
            artworkView.setOnClickListener(pauseClick);
        }

        viewHolder.findView(R.id.name).setVisibility(item.has("name") ? View.VISIBLE : View.GONE);
        ((TextView) viewHolder.findView(R.id.name)).setText(item.optString("name", ""));
        viewHolder.findView(R.id.album).setVisibility(item.has("releaseName") ? View.VISIBLE : View.GONE);
        ((TextView) viewHolder.findView(R.id.album)).setText(item.optString("releaseName", ""));
        viewHolder.findView(R.id.performer).setVisibility(item.has("performer") ? View.VISIBLE : View.GONE);
        ((TextView) viewHolder.findView(R.id.performer)).setText(item.optString("performer", ""));

        final View selectedTextView = viewHolder.findView(R.id.selected_text_view);
        String selectedTrackId = mediaViewHolder != null ? mediaViewHolder.id : "";
        if (item != null && item.optString("id").equals(selectedTrackId)) {
            selectedTextView.setVisibility(View.VISIBLE);
        } else {
            selectedTextView.setVisibility(View.GONE);
        }

        artworkView.resetToImage();
        artworkView.loadImage(item.optString("imageUrl")).clearLoadCallback();
    }

    private void resetPlayControl(CustomImageView artworkView, View.OnClickListener pauseClick, IconTextView ps, IconTextView s, View v) {
        try {

            pausePlayer();
            artworkView.setOnClickListener(pauseClick);
            ViewUtils.showOneHideOther(ps, s);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void releasePlayer() {

        // The field is set to null after release so that later null checks treat the player as
        // gone.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void pausePlayer() {

        if (mediaPlayer != null) {
            // Clearing the prepared listener keeps a pending prepareAsync from starting playback
            // after a pause. seekTo(0) makes the next start begin from the top.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }
    public int columnCount;
    boolean autoCommit;
    boolean hasPendingIdle;
    boolean isCameraActive;
    boolean copyPrepared;
    private int bottomInset;
    private long nextItemId = 1L;
    float[] sensorValues = new float[3];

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
        View feedbackView;
        View overlayView;
        boolean isSection;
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
                    DialogUtils.showListDialog(getContext(), "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen entry is matched by label text rather than by position,
                            // so the four labels must be distinct strings.
                            if (viewLabel.equals(items[which])) {
                                IntentLauncher.openCraftItem(getContext(), json);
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
            // A row added by the user grows from zero height to its measured height over 200 ms;
            // rows loaded with the step appear at once.
            if (isClosing) {
                view.measure(View.MeasureSpec.makeMeasureSpec(itemContainer.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                view.getLayoutParams().height = 0;
                ValueAnimator heightAnimator = ValueAnimator.ofInt(0, view.getMeasuredHeight());
                heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        view.getLayoutParams().height = (int) animation.getAnimatedValue();
                        view.requestLayout();
                    }
                });
                heightAnimator.setDuration(200);
                heightAnimator.start();
            }
        }

        /**
         * A save is scheduled even when the view was already gone from the container. With remove
         * set, the row first shrinks to zero height over 200 ms and is taken out when that ends.
         */
        public void removeEntryView(View entryView, boolean remove) {
            if (remove) {
                ValueAnimator heightAnimator = ValueAnimator.ofInt(entryView.getHeight(), 0);
                heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        entryView.getLayoutParams().height = (int) animation.getAnimatedValue();
                        entryView.requestLayout();
                    }
                });
                heightAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (itemContainer.indexOfChild(entryView) != -1) {
                            itemContainer.removeView(entryView);
                        }
                    }
                });
                heightAnimator.setDuration(200);
                heightAnimator.start();
            } else if (itemContainer.indexOfChild(entryView) != -1) {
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
                boolean lollipopOrLater = AndroidVersions.lollipopOrLater;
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

        /**
         * Re-applies the three-card limit and the panel's visibility after its cards changed.
         */
        public void refreshThumbnails() {
            updateLimit();
            refreshVisibility();
        }

        public boolean isEmptyState() {
            // The panel counts as empty only when both caption fields are empty and it holds no
            // cards.
            boolean isEmpty = TextUtils.isEmpty(captionField.getText());
            if (!isEmpty || !TextUtils.isEmpty(descriptionEditText.getText()) || cardViews.size() != 0) {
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

        /**
         * Called when the title becomes empty or gets its first character. The clear button
         * (bodyView) shows only while the whole step is empty.
         */
        public void onTextEmptyChanged(boolean empty) {
            setVisible2(empty && isEmptyState());
        }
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
                    if (iconView != null && !TextUtils.isEmpty(value) && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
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
                rounded.setCornerRadius(option);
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

    public interface ExitListener {

        void onExit();

    }
}
