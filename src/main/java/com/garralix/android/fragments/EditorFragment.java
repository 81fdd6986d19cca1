package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.EditorActivity;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.Logger;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.media.MediaCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popup.ItemPickerPopup;
import java.text.DecimalFormat;
import java.util.ArrayList;
import org.json.JSONObject;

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

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    obtainTracker().mark("activityOpen");
    // With no activity the fragment supplies no view at all.
    if (getActivity() == null) return null;

    cameraState = ResourceUtils.getDimensionPixelSize(R.dimen.editor_toolbar_shadow_size);
    cachedCount = ResourceUtils.getDimensionPixelSize(R.dimen.direction_image_corner_radius);
    coreColor = ResourceUtils.getColor(R.color.core_craft);
    iceColor = ResourceUtils.getColor(R.color.core_ice);
    // Inside a CraftItemTabFragment the parent's locale is used. Otherwise the locale comes from
    // the craft JSON, falling back to the default when there is none.
    fromCraftItem = getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment;
    if (fromCraftItem) {
      localizer = ((CraftItemTabFragment) getParentFragment()).getLocaleInfo();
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
        if (fromCraftItem && ((CraftItemTabFragment) getParentFragment()).getCurrentTab() == 1) {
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
  CustomCameraView.OnStateChangeListener cameraCallbacks = new CustomCameraView.OnStateChangeListener() {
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
    mediaTitle = LocalizedStrings.getLocalizedString(localizer, R.string.new_board_hint, CraftApplication.requireInstance().getConfiguration().getAppName());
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
    setupContent(inflater, savedInstanceState);
    bottomBar.requestFocus();
    // This flag stays set until unlockScroll clears it 600 ms later.
    scrollView.a = true;
    setupSections();
    if (host != null) {
      host.onRefresh();
      isPreviewShown = true;
    }
    applyLocale(localizer, true);
    applyContentLocale(contentLocale);
    populateFields();
    onViewsCreated();
    // Re-enable scrolling once the initial layout has settled
    scrollView.postDelayed(this::unlockScroll, 600L);
  }

  private void unlockScroll() {
    scrollView.a = false;
  }

  private void setupSections() {
    animatingViews = new ArrayList<>();
    animatingViews.add(pageFooter);
    animatingViews.add(dragContainer);
    animatingViews.add(bottomBar4);
    animatingViews.add(pageHeader);
    animatingViews.add(dragLayout);
    animatingViews.add(directionsButtonsContainer);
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
      public void onProgress(int progress) {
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
    if (isAttached()) videoPosition = ScreenUtils.getDisplayMetrics2(getActivity()).heightPixels;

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
    extraOffset = ResourceUtils.getDimension(R.dimen.spacing_inset);
    imageMargin = ResourceUtils.getDimension(R.dimen.spacing_medium);
    rightInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_large);
    topInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_xlarge);
    bottomInset = ResourceUtils.getDimension(R.dimen.spacing_inset_half);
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
    hiddenViews.add(dragContainer);
    hiddenViews.add(pageFooter);
    hiddenViews.add(bottomBar4);
    hiddenViews.add(pageHeader);
    hiddenViews.add(directionsButtonsContainer);
    hiddenViews.add(boardPicker);
    hiddenViews.add(keepOfflineContainer);
    hiddenViews.add(addDirectionButton);
    hiddenViews.add(addDirectionGroupButton);
    hiddenViews.add(addMaterialButton);
    hiddenViews.add(addMaterialGroupButton);

    loadAutomations();

    // In debug builds the main layout is made unfocusable, so the requestFocus in setupViews has
    // no effect there.
    if (Logger.debugEnabled) {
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
  private int cachedCount;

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
     * The animate flag is ignored and a null view is skipped. Showing cancels any running
     * animation and forces alpha to 1, so a fade cut short never leaves the view translucent.
     */
    public void applyVisibility(View view, boolean visible, boolean animate) {
      if (view == null) return;
      if (visible) {

        view.animate().cancel();
        view.setAlpha(1f);

        view.setVisibility(View.VISIBLE);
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
        round.a(cornerRadius);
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
      actionMode = DialogUtils.createListDialog(getActivity(), selectedItems, new DialogUtils.ThemeSelectListener() {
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
}
