/*
 * A horizontal row of text buttons that works as a single-choice selector. setOptions reuses or
 * inflates one TextView per string, removes leftover buttons, and gives each button a click
 * handler that reports to the listener and then calls setSelectedIndex. setSelectedIndex moves the
 * selected background and text color from the old button to the new one. A global layout listener
 * widens every button to match the widest. selectedIndex and selectedView are shared by the click
 * handlers and setSelectedIndex, and -1 means nothing is selected.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.AndroidVersions;

import java.util.List;

public class SegmentView extends FrameLayout {

    /**
     * Holds the buttons in option order, so child index i always shows options.get(i).
     */
    LinearLayout buttonContainer;

    OnItemSelectedListener itemSelectedListener;

    List<String> options;

    /**
     * The button that currently has the selected style; it is restyled as unselected when the
     * selection moves.
     */
    View selectedView;

    int selectedIndex = -1;

    int unselectedTextColor;

    int selectedTextColor;

    LayoutInflater inflater;

    Typeface defaultTypeface;

    Typeface boldTypeface;

    public SegmentView(Context context) {
        super(context);
        init();
    }

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SegmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        unselectedTextColor = ResourceUtils.getColor(R.color.button_segment_selected);
        selectedTextColor = ResourceUtils.getColor(R.color.white);
        defaultTypeface = FontProvider.getArialTypeface(getContext());
        boldTypeface = FontProvider.getLocalizedRoundedBoldTypeface(getContext());
        inflater = LayoutInflater.from(getContext());
        buttonContainer = new LinearLayout(getContext());
        buttonContainer.setBackgroundColor(Color.TRANSPARENT);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(buttonContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Gives every button the width of the widest one (at least the minimum size)
        buttonContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after each layout pass. For example, with a 48px minimum and children
                // measured at 60px and 90px, both are set to 90px.
                int childCount = buttonContainer.getChildCount();
                if (childCount > 0) {
                    int buttonWidth = ResourceUtils.getDimensionPixelSize(R.dimen.segment_view_button_min_size);
                    for (int i = 0; i < childCount; i++) {
                        View child = buttonContainer.getChildAt(i);
                        if (child != null) {
                            int childWidth = child.getMeasuredWidth();
                            if (childWidth > buttonWidth) {
                                buttonWidth = childWidth;
                            }
                        }
                    }
                    if (buttonWidth > 0) {
                        for (int i = 0; i < childCount; i++) {
                            View child = buttonContainer.getChildAt(i);
                            // Only widths that differ are changed and re-laid out. Once all widths
                            // match, later passes request nothing, which stops an endless layout
                            // loop.
                            if (child != null && child.getLayoutParams().width != buttonWidth) {
                                child.getLayoutParams().width = buttonWidth;
                                child.requestLayout();
                            }
                        }
                    }
                }
            }
        });
        if (AndroidVersions.lollipopOrLater) {
            setBackgroundResource(R.drawable.segment_view_container_bg_border);
            // Clips the buttons to the container's bordered background shape.
            setClipToOutline(AndroidVersions.lollipopOrLater);
        }
    }

    public void setOptions(List<String> options) {
        if (options == null) {
            return;
        }
        this.options = options;
        int size = options.size();
        for (int idx = 0; idx < size; idx++) {
            // Existing children are reused for their index, so calling setOptions again does not
            // rebuild the row.
            TextView button = (TextView) buttonContainer.getChildAt(idx);
            if (button == null) {
                button = (TextView) inflater.inflate(R.layout.view_segmented_button_view, null);
                buttonContainer.addView(button);
            }
            button.setBackgroundResource(R.drawable.button_segment_view);
            // Clears any width forced by the layout listener, so the next pass measures each
            // button from its new text.
            button.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            button.setText(options.get(idx));
            final int position = idx;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the button that is already selected fires no callback.
                    if (position == selectedIndex) {
                        return;
                    }
                    if (itemSelectedListener != null) {
                        // The listener runs before the state update, so selectedIndex here is
                        // still the previous index.
                        itemSelectedListener.onItemSelected(position, selectedIndex, v);
                    }
                    setSelectedIndex(position);
                }
            });
        }
        int childCount = buttonContainer.getChildCount();
        // Trims buttons left over from a longer earlier list. For example, 5 children and 3
        // options removes 2 views starting at index 3.
        if (childCount > size) {
            buttonContainer.removeViews(size, childCount - size);
        }
    }

    /**
     * Does not notify the listener. The index is stored before it is checked; an index at or
     * beyond options.size(), or any index before setOptions, changes no styling.
     */
    public void setSelectedIndex(int selectedPosition) {
        this.selectedIndex = selectedPosition;
        if (selectedPosition == -1) {
            selectedView = null;
            int childCount = buttonContainer.getChildCount();
            if (childCount > 0) {
                for (int idx = 0; idx < childCount; idx++) {
                    TextView button = (TextView) buttonContainer.getChildAt(idx);
                    if (button != null) {
                        button.setBackgroundResource(R.drawable.button_segment_view);
                        button.setTextColor(unselectedTextColor);
                    }
                }
            }
        } else if (options != null && options.size() > selectedPosition) {
            if (selectedView != null) {
                selectedView.setBackgroundResource(R.drawable.button_segment_view);
                ((TextView) selectedView).setTextColor(unselectedTextColor);
            }
            // Safe to index by position because setOptions keeps children aligned with options.
            selectedView = buttonContainer.getChildAt(selectedPosition);
            selectedView.setBackgroundResource(R.drawable.button_segment_view_bg_selected);
            ((TextView) selectedView).setTextColor(selectedTextColor);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public interface OnItemSelectedListener {

        /**
         * prevSelectedIndex is -1 when nothing was selected before.
         */
        void onItemSelected(int selectedIndex, int prevSelectedIndex, View selectedView);

    }

}
