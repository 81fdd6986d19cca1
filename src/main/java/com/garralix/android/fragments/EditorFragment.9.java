package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.garralix.android.R;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ErrorReporter;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popup.AttachmentSearchPopup;
import com.garralix.android.views.popup.ItemPickerPopup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleListener,
    CustomCameraView.OrientationProvider, ItemPickerPopup.ItemCallback<JSONObject> {

    static final int AUTO_SCROLL_TRIGGER_AREA_SIZE = 80;

    private static final int HORIZONTAL_SCROLL_TRIGGER_AREA_SIZE = 32;
    private static final int HORIZONTAL_SCROLL_STEP_SPEED = 30;

    int maxCount = 30;
    List<ThumbnailPanel> directionEditors = new ArrayList<>();
    boolean isDragging = false;
    Map<View, ThumbnailPanel> mediaByView = new HashMap<>();
    int edgeScrollThreshold = 0;
    int horizontalScrollThreshold = 0;
    Handler uiHandler = new Handler();
    float currentScale = -1.0f;
    private CustomDragLinearLayout dragLayout;
    private int dragHighlightColor;
    private View dragPlaceholder;
    private LayoutInflater inflater;
    private IconTextView directionCheckIcon;
    private TextView addDirectionText;
    private TextView addDirectionGroupText;
    private Button addStepButton;
    private int buttonImageSize;
    private int autoScrollSpeed;
    private int cardWidth;
    private int cardHeight;
    private int overlayMargin;
    boolean isScrollingUp;
    boolean isScrollingDown;
    private TextView addButtonLabel;
    private TextView collectionTitle;
    private ObservableScrollView scrollView;
    LocaleInfo localizer;
    ViewUtils.Size insetSizeMetrics;
    int bottomSpacing;
    Handler delayHandler = new Handler();

    /**
     * Reports true when the text becomes empty, and false only when its length is exactly 1. A
     * change straight from empty to several characters reports nothing.
     */
    abstract class EmptyStateWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                String content = s.toString();

                if (content.length() == 0) {
                    onEmptyChanged(true);
                } else if (content.length() == 1) {
                    onEmptyChanged(false);
                }
            }
        }

        public abstract void onEmptyChanged(boolean clearFlag);

    }

    private static class ImageDragShadow extends View.DragShadowBuilder {

        private int shadowWidth;
        private int shadowHeight;
        private Drawable shadowDrawable;

        /**
         * A bitmap image gives a shadow with rounded corners of the given radius; any other
         * drawable gives a plain light grey shadow.
         */
        public ImageDragShadow(CustomImageView view, int radius) {
            super(view);

            Drawable drawable = view.getDrawable();

            if (drawable != null && (drawable instanceof BitmapDrawable)) {

                RoundedBitmapDrawable bmp = RoundedBitmapDrawableFactory.create(view.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
                bmp.setCornerRadius(radius);
                shadowDrawable = bmp;
            } else {
                shadowDrawable = new ColorDrawable(Color.LTGRAY);
            }
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            // The shadow is twice the view's size and is held at its centre; a 100 by 80 view
            // gives a 200 by 160 shadow touched at (100, 80).
            shadowWidth = this.getView().getWidth() * 2;
            shadowHeight = this.getView().getHeight() * 2;

            shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);

            size.set(shadowWidth, shadowHeight);
            touch.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadowDrawable.draw(canvas);
        }
    }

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
                buttonImageSize = ResourceUtils.getDimension(R.dimen.direction_button_image_size);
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
                        edgeScrollThreshold = ScreenUtils.dpToPx(m(), AUTO_SCROLL_TRIGGER_AREA_SIZE);
                    }

                    if (horizontalScrollThreshold == 0) {
                        horizontalScrollThreshold = ScreenUtils.dpToPx(m(), HORIZONTAL_SCROLL_TRIGGER_AREA_SIZE);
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

                            Point point = getDragPoint(vw, event, containerHit);

                            // Auto-scroll the editor while the drag is near its bottom or top edge
                            if (scrollView.getHeight() - point.y < edgeScrollThreshold) {
                                autoScrollSpeed = ViewUtils.getScrollStep(dragLayout);
                                scrollView.post(autoScrollTask);
                                isScrollingDown = true;
                                isScrollingUp = false;
                            } else if (containerHit.top - overlayMargin < edgeScrollThreshold) {
                                autoScrollSpeed = ViewUtils.getScrollStep(dragLayout);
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

                                detachPlaceholder(true);
                                imageView.setBackgroundResource(R.color.media_drag_placeholder_color);
                                movedView.setVisibility(View.VISIBLE);

                                imageView.playAnimation(new AnimatorListenerAdapter() {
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
                    View itemView = AttachmentSearchPopup.createItemView(m(), inflater, itemData);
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
            panel.captionField.setHint(LocalizedStrings.getString(localizer, R.string.direction_title_placeholder, new Object[0]));
            panel.captionField.setText(title);

            View.OnFocusChangeListener focusListener = (view, state) -> setStepVisibleFlag(panel, view, state);

            EditTextBinding watcher = new EditTextBinding(panel.captionField, null, focusListener);
            watcher.handler = new Handler();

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
            descriptionField.setHint(LocalizedStrings.getString(localizer, R.string.direction_group_field_placeholder, new Object[0]));
        } else {
            descriptionField.setHint(LocalizedStrings.getString(localizer, R.string.direction_field_placeholder, new Object[0]));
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
                // Any exception thrown while handling the edit is passed to ErrorReporter and does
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
                                addDirectionButton(containsEnter, isEmptyText);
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
                    ErrorReporter.report(t);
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
        final FrameLayout frame = new FrameLayout(o());
        frame.setBackgroundResource(R.drawable.image_view_rounded_corners_bg_clear);

        if (AndroidVersions.lollipopOrLater) {
            frame.setClipToOutline(true);
        }

        panel.widthTarget = frame;

        View touchFeedback = getInflater().inflate(R.layout.view_touch_feedback, null);

        View buttonView = createDirectionButton(true);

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
        params.bottomMargin = bottomSpacing;

        feedbackView.setLayoutParams(params);

        // Groups are dragged by primaryView, steps by their number container. directionEditors is
        // updated at the same position, so both orders stay aligned.
        if (select) {
            dragLayout.addDraggableView(feedbackView, panel.primaryView);
        } else {
            if (position != -1) {
                dragLayout.addDraggableView(feedbackView, panel.dividerView, position);
            } else {
                dragLayout.addDraggableView(feedbackView, panel.dividerView);
            }
        }

        panel.inputField = descriptionField;

        // The first editor is labelled 1. An appended step after a group starts again at 1; after
        // another step it takes that step's number plus one. Inserts at a position are numbered by
        // renumberSteps instead.
        if (directionEditors.size() == 0) {
            applyIconText(directionCheckIcon);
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

    private class ItemHolder {
        View view;
        JSONObject json;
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

        public void setPrimaryVisible(boolean v, boolean animate) {
            applyVisibility(primaryView, v, animate);
        }

        public void setBodyVisible(boolean v) {
            setBodyVisible(v, true);
        }

        public void setBodyVisible(boolean v, boolean animate) {
            applyVisibility(bodyView, v, animate);
        }

        /**
         * A null view is ignored. Showing cancels any running animation and resets alpha to 1, so
         * a view caught mid-fade is fully opaque. Hiding sets GONE at once.
         */
        public void applyVisibility(View view, boolean isVisible, boolean animate) {
            if (view == null) {
                return;
            }

            if (isVisible) {
                view.animate().cancel();
                view.setAlpha(1.0f);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }


    }

    class MediaItem {
        String url;
        Long id;
        int progress;
        boolean isVideo;
        JSONObject json;

        Uri uri;
        boolean isLibrary;

        MediaItem(JSONObject media) {
            bind(media);
        }

        /**
         * A missing "id" or "p" becomes 0, a missing "url" becomes an empty string, and "lib" and
         * "isVideo" default to false. uri is cleared, so a bound item never keeps an old Uri.
         */
        public void bind(JSONObject media) {
            this.json = media;
            this.isLibrary = this.json.optBoolean("lib", false);
            this.id = media.optLong("id");
            this.url = media.optString("url");
            this.progress = media.optInt("p");
            this.isVideo = media.optBoolean("isVideo", false);

            this.uri = null;
        }

        /**
         * Items built from a Uri have no json, and id stays null.
         */
        MediaItem(Uri uri) {
            this.uri = uri;
        }
    }

    public interface ActionListener {
        public void onAction();
    }

    public interface RefreshListener {
        public void onRefresh();
    }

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
                // Shows the current length against the limit, for example "12 / 30".
                counterView.setText("" + s.length() + " / " + maxLength);
            } else {
                counterView.setText("0" + " / " + maxLength);
            }
        }
    }

    public interface StopwatchProvider {
        public Stopwatch getStopwatch();
    }

    class MaterialRow extends RowBase {
        Long rowId;
        boolean expanded;
        View container;


        MaterialRow(EditText input, View bodyView, Long rowId, boolean isExpanded, View selectorView) {
            this.inputField = input;
            this.container = bodyView;
            this.rowId = rowId;
            this.expanded = isExpanded;
        }

        @Override
        public void setPrimaryVisible(boolean v, boolean animate) {

        }

    }

    public interface MediaClickListener {
        void onMediaClick(CardView parent, CustomImageView imageView, MediaItem mediaItem, JSONObject mediaRef);
    }

    private interface DismissListener {
        boolean onFinishDismiss();
    }
}
