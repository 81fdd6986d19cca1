package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.i18n.SupportedLocales;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BundleUtils;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorReporter;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.Logger;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.popup.ItemPickerPopup;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener,
        BaseActivity.LifecycleListener, CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject> {
    ViewUtils.Callback layoutCallback;
    boolean dragging;
    int contentWidth;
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
    View headerView;
    boolean pendingScroll;
    private View mainDivider;
    private TextView addIngredientsTextView;
    private TextView recordStepTextView;
    private TextView materialsHeaderTitle;
    private TextView directionsHeaderTitle;
    private TextView addMaterialGroupTextView;
    private TextView addDirectionGroupTextView;
    private RelativeLayout rootLayout;
    private Toolbar toolbar;
    private int toolbarOffset;
    private TextView saveIcon;
    Long collectionId;
    private String userId;
    JSONObject craftJson;
    JSONObject originalCraftJson;
    private View addDirectionRecordButton;
    private String draftId;
    private ViewStub userGalleryStub;
    private View coverPhotoIcons;
    private View coverPhotoTouchFeedback;
    private View cameraIcon;
    private View contentLayout;
    private int mediaSpacing;
    private int buttonPaddingVertical;
    private int buttonPaddingHorizontal;
    private int cropInnerPadding;
    private int dragPlaceholderWidth;
    private int dragPlaceholderHeight;
    private int dangerColor;
    private int successColor;
    private View rootView;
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
    private ModalContainerView modalContainer;
    View coverProgressContainer;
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
    private View bounceView;
    private Spring spring;
    private View dragPlaceholder;
    private FrameLayout scrollContent;
    private View editPhotoMessage;
    private View titleSection;
    private View subtitleSection;
    private View descriptionSection;
    private List<View> sectionViews;
    private int cropSize;
    private DirectionRow pendingDirection;
    private VideoView coverVideo;
    private SwitchCompat offlineSwitch;
    private View keepOfflineContainer;
    /**
     * -1 means the start time has not been recorded yet.
     */
    public long startTime = -1L;
    boolean embedded = false;
    private int toolbarTranslation = 0;
    private int lastScrollY = 0;
    private List<MaterialRow> materialRows = new ArrayList<>();
    List<DirectionRow> directionRows = new ArrayList<>();
    /**
     * -1 means no top padding was supplied.
     */
    private int topPadding = -1;
    private boolean initialized = false;
    private SpringSystem springSystem = SpringSystem.create();
    boolean firstLoad = true;
    /**
     * Both handlers post to the thread that created the fragment.
     */
    Handler handler = new Handler();
    String viewLabel = LocalizedStrings.getString(R.string.view, new Object[0]);
    public Handler uiHandler = new Handler();
    long lastUpdateTime = 0L;
    LocaleInfo locale;

    public static class ItemHolderPlaceholder {
    }

    private class ItemHolder {
        View view;
        JSONObject json;
    }

    /**
     * A media item is made from either a local Uri or a JSON entry. Binding JSON replaces any Uri.
     */
    class MediaItem {
        Uri uri;
        String url;
        JSONObject json;
        Long id;
        boolean isLibrary;
        int progress;
        boolean isVideo;

        MediaItem(Uri uri) {
            this.uri = uri;
        }

        MediaItem(JSONObject json) {
            bind(json);
        }

        /**
         * Rebinding clears uri, so the item then refers to the JSON entry only. Missing keys read
         * as 0, an empty string or false.
         */
        public void bind(JSONObject json) {
            this.json = json;
            this.isLibrary = json.optBoolean("lib", false);
            id = json.optLong("id");
            url = json.optString("url");
            progress = json.optInt("p");
            this.isVideo = json.optBoolean("isVideo", false);
            uri = null;
        }
    }

    /**
     * Shows the current length against the limit, for example "12 / 80". It does not enforce the
     * limit.
     */
    private class CharCountWatcher implements TextWatcher {

        TextView counterView;
        int maxLength;

        public CharCountWatcher(TextView countView, int maxLength) {
            this.counterView = countView;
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
            // A null Editable is shown as a length of 0.
            if (s != null) {
                counterView.setText(s.length() + " / " + maxLength);
            } else {
                counterView.setText("0 / " + maxLength);
            }
        }
    }

    /**
     * extraView is accepted by the constructor but not stored.
     */
    class MaterialRow extends RowBase {
        View rowView;
        Long id;
        boolean isGroup;

        MaterialRow(EditText input, View rowView, Long id, boolean isGroup, View extraView) {
            super();
            inputField = input;
            this.rowView = rowView;
            this.id = id;
            this.isGroup = isGroup;
        }

        /**
         * Material rows ignore changes to primary visibility.
         */
        @Override
        public void setPrimaryVisible(boolean visible, boolean animate) {
        }
    }

    class RowBase {
        View primaryView;
        View secondaryView;
        View actionView;
        EditText inputField;
        View bodyView;
        View tertiaryView;

        private RowBase() {
        }

        public void setPrimaryVisible(boolean visible, boolean animate) {
            applyVisibility(primaryView, visible, animate);
        }

        /**
         * Shows or hides bodyView, always with animate set to true.
         */
        public void setVisible2(boolean visible) {
            setPrimaryVisible2(visible, true);
        }

        public void setPrimaryVisible2(boolean visible, boolean animate) {
            applyVisibility(bodyView, visible, animate);
        }

        /**
         * A null view is ignored. Before showing a view, any running animation is cancelled and
         * alpha reset, so a fade in progress cannot leave it hidden or transparent. Hiding uses
         * GONE, so the view gives up its space.
         */
        public void applyVisibility(View targetView, boolean visible, boolean animate) {
            if (targetView == null) {
                return;
            }
            if (visible) {
                targetView.animate().cancel();
                targetView.setAlpha(1f);
                targetView.setVisibility(View.VISIBLE);
            } else {
                targetView.setVisibility(View.GONE);
            }
        }
    }

    private interface Action {
        void perform();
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
                showEditorSections(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addDirection(true, false);
                    }
                });
            }
        });
        mainDivider = rootView.findViewById(R.id.main_layout_divider);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Elevation starts at 0 and is raised by the scroll listener as content scrolls under the
        // toolbar.
        ViewCompat.setElevation(toolbar, 0.0F);
        toolbarTitleTextView = (TextView) rootView.findViewById(R.id.toolbar_title_text_view);
        toolbarTitleTextView.setVisibility(View.GONE);
        menuIcon = rootView.findViewById(R.id.toolbar_icon_menu);
        View menuAnchor = rootView.findViewById(R.id.toolbar_icon_menu_anchor_view);
        menuIcon.setOnClickListener(clicked -> showToolbarMenu(menuAnchor, clicked));
        if (hideMenu) {
            menuIcon.setVisibility(View.GONE);
        } else {
            menuIcon.setVisibility(View.VISIBLE);
        }
        saveIcon = (TextView) toolbar.findViewById(R.id.toolbar_icon_save);
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCraft(true);
            }
        });
        sectionViews = new ArrayList<>();
        checkIcons = new ArrayList<>();
        offlineSwitch = (SwitchCompat) rootView.findViewById(R.id.offline_switch);
        boolean keepOffline = CraftDataStore.getInstance().isKeepOfflineEnabled();
        offlineSwitch.setChecked(keepOffline);
        offlineSwitch.setOnCheckedChangeListener((button, isChecked) -> onOfflineSwitchChanged(button, isChecked));
        // The offline info is refreshed 400 ms after setup, not right away.
        runDelayed(400L, (Runnable) () -> updateOfflineInfo());
        coverVideo = (VideoView) rootView.findViewById(R.id.cover_video);
        int maxTitleLength = ResourceUtils.getInteger(R.integer.max_len_title);
        int maxDescriptionLength = ResourceUtils.getInteger(R.integer.max_len_description);
        int maxStoryLength = ResourceUtils.getInteger(R.integer.max_len_recipe_story);
        titleEditText = (EditText) rootView.findViewById(R.id.tf_title);
        TextView titleCounter = (TextView) rootView.findViewById(R.id.tf_title_counter);
        titleEditText.addTextChangedListener(new CharCountWatcher(titleCounter, maxTitleLength));
        titleEditText.addTextChangedListener(new TextWatcher() {
            // When embedded, the title goes to the host fragment. Otherwise the fragment's own
            // toolbar title is updated, if it exists.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (embedded) {
                    ((EditorHostFragment) getParentFragment()).setTitle(titleEditText.getText().toString());
                } else if (toolbarTitleTextView != null) {
                    updateToolbarTitle();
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
            private final Runnable scrollIdleRunnable = () -> onScrollIdle();

            @Override
            public void onScrollChanged(int scroll, int deltaY) {
                // While a row is being dragged, the drag layout scrolls this container itself, so
                // these scroll events must not move the toolbar.
                if (dragging) {
                    return;
                }
                scrollY = scrollView.getScrollY();
                // Slide the toolbar (or the host's toolbar) out while scrolling down and back in while scrolling up
                if (embedded && scrollY <= 0 || !embedded && scrollY <= toolbarOffset) {
                    lastScrollY = scrollY;
                    if (embedded) {
                        ((EditorHostFragment) getParentFragment()).onContentScrolled(scrollY, 0.0F);
                    } else {
                        toolbar.setTranslationY(0.0F);
                        toolbarTranslation = 0;
                    }
                } else if (embedded) {
                    // The translation is clamped to 0..toolbarOffset before it is applied, and the
                    // delta is added after. The applied value therefore trails by one event: with
                    // offset 100, translation 90 and deltaY 30, the toolbar moves to -90, the
                    // value becomes 120, and the next event clamps it to 100.
                    if (toolbarTranslation > toolbarOffset) {
                        toolbarTranslation = toolbarOffset;
                    } else if (toolbarTranslation < 0) {
                        toolbarTranslation = 0;
                    }
                    if (embedded) {
                        ((EditorHostFragment) getParentFragment()).onContentScrolled(scrollY, -toolbarTranslation);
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
                if (!embedded) {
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
                    DirectionRow row = directionRows.get(fromIndex);
                    directionRows.remove(fromIndex);
                    directionRows.add(toIndex, row);
                    // The new order must be applied to directionRows before renumbering, or the
                    // step numbers will follow the old order.
                    renumberDirections();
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
                addMaterial(true);
            }
        });
        addMaterialGroupButton = rootView.findViewById(R.id.btn_add_material_group);
        addMaterialGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMaterialGroup(true);
            }
        });
        directionsButtons = rootView.findViewById(R.id.directions_section_buttons_container);
        addDirectionRecordButton = rootView.findViewById(R.id.btn_add_direction_record);
        // Recording a direction is offered only on devices with Lollipop features, and the button
        // is hidden elsewhere.
        if (AndroidVersions.hasLollipopFeatures()) {
            addDirectionRecordButton.setOnClickListener(view -> onRecordDirectionClick(view));
        } else {
            addDirectionRecordButton.setVisibility(View.GONE);
        }
        addDirectionPictureButton = directionsButtons.findViewById(R.id.btn_add_direction_picture);
        addDirectionPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDirection(true, true);
            }
        });
        addDirectionButton = directionsButtons.findViewById(R.id.btn_add_direction);
        addDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDirection(true, false);
            }
        });
        if (isRtl()) {
            // Before API 19 right-to-left layouts need the mirrored backgrounds
            if (AndroidVersions.isAtLeast(19)) {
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
        getStartupTimer().addSplit("initOther");
        addDirectionGroupButton = rootView.findViewById(R.id.btn_add_direction_group);
        addDirectionGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDirectionGroup();
            }
        });
        getStartupTimer().addSplit("initWatcher");
        addButton.setOnClickListener(view -> onAddButtonClick(view));
        setupCamera();
        getStartupTimer().addSplit("setupCamera");
        userId = CraftApplication.getInstance().getUserId();
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            // A JSON string argument wins over the craft object. When embedded, the object comes
            // from the host fragment and not from the arguments.
            String craftJsonString = arguments.getString("EditorFragment.JSON_CRAFT_ITEM", null);
            JSONObject craftObject;
            if (embedded) {
                craftObject = ((EditorHostFragment) getParentFragment()).getCraftJson();
            } else {
                craftObject = BundleUtils.getCraftJson(arguments);
            }
            // With no craft given, this is a new craft and the toolbar menu stays hidden.
            if (craftJsonString == null && craftObject == null) {
                menuIcon.setVisibility(View.GONE);
            } else {
                try {
                    if (craftJsonString != null) {
                        setCraftJson(new JSONObject(craftJsonString));
                    } else if (craftObject != null) {
                        setCraftJson(craftObject);
                    }
                    getStartupTimer().addSplit("parseJson");
                    long craftId = craftJson.optLong("id", -1L);
                    // Only positive ids are looked up locally. A missing id reads as -1 and skips
                    // the lookup.
                    if (craftId > 0L) {
                        // Prefer the locally stored copy of the craft when there is one
                        CraftDataStore dataStore = CraftDataStore.getInstance();
                        if (dataStore.hasOfflineCraft(craftId)) {
                            JSONObject offlineCraft = dataStore.getOfflineCraft(craftId);
                            if (offlineCraft != null) {
                                setCraftJson(offlineCraft);
                            }
                        }
                    }
                    bindCraft(craftJson, true);
                    getStartupTimer().addSplit("setJsonObject");
                    menuIcon.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    ErrorReporter.report(e);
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
                ErrorReporter.report(e);
            }
        }
        // When embedded, the host's top padding replaces the value from the arguments. A
        // topPadding of -1 means none was given, and toolbarOffset keeps its current value.
        if (embedded) {
            this.topPadding = ((EditorHostFragment) getParentFragment()).getTopPadding();
            toolbarOffset = this.topPadding;
        } else if (this.topPadding != -1) {
            toolbarOffset = this.topPadding;
        }
        // Reached when there were no arguments, when neither argument held a craft, or when
        // loading failed before a craft was set. The "newCraft" flag marks the empty craft.
        if (craftJson == null) {
            setCraftJson(new JSONObject());
            try {
                craftJson.put("newCraft", true);
            } catch (Exception e) {
                ErrorReporter.report(e);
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
        List<LocaleInfo> locales = SupportedLocales.get(getContext(), false);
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
        // The spring starts at rest at 0. Its value becomes the X and Y scale of bounceView, and
        // updates are skipped while bounceView is null.
        spring.setCurrentValue(0.0).setAtRest();
        spring.addListener(new SpringListener() {
            @Override
            public void onSpringUpdate(Spring updated) {
                if (bounceView != null) {
                    bounceView.setScaleX((float) updated.getCurrentValue());
                    bounceView.setScaleY((float) updated.getCurrentValue());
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
                    pickCoverMedia();
                } else {
                    DialogUtils.showPhotoPicker(getContext(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pickCoverMedia();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingDirection = null;
                                    updateCover();
                                }
                            });
                }
            }
        });
        coverPhoto.setOnClickListener(coverClickListener);
        scrollContent = (FrameLayout) rootView.findViewById(R.id.content_scroll_view_inner);
        updateCoverPhoto(false);
        getStartupTimer().addSplit("initMore");
        Logger.log("EditorFragment - " + getStartupTimer().toString());
        // The flag is set after the craft is bound and the sections are updated. The drag
        // placeholder and the later steps still run after it.
        initialized = true;
        dragHighlightColor = ResourceUtils.getColor(R.color.drag_container_hightlight_color);
        dragPlaceholder = new View(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dragPlaceholderWidth, dragPlaceholderHeight);
        params.setMargins(0, 0, mediaSpacing, 0);
        dragPlaceholder.setLayoutParams(params);
        dragPlaceholder.setBackgroundResource(R.drawable.direction_media_drag_placeholder_bg);
        editPhotoMessage = rootView.findViewById(R.id.edit_photo_msg_container);
        long collectionToSelect = this.collectionIdToSelect;
        // The preselected collection is applied only if none is chosen yet. Setting it to -1 marks
        // it as used.
        if (collectionToSelect > 0L && collectionId == null) {
            selectCollection(CollectionCache.get(Long.valueOf(collectionToSelect)), -1);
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
                addDirection(false, false);
                showEditorSections(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        addMaterial(true);
                    }
                });
            }
        });
    }
}
