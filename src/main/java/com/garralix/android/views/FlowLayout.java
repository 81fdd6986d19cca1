/*
 * Lays children out left to right in rows, starting a new row whenever the next child's margin box
 * would overflow the inner width. onMeasure sizes each child and sums row heights to report the
 * layout's size. onLayout regroups the measured children into the lines, lineHeights and
 * lineOffsets lists, then places them. It uses the layout's gravity for row alignment and vertical
 * offset, and each child's own gravity inside its row. Children must carry FlowLayoutParams, which
 * the generate and check overrides enforce.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FlowLayout extends ViewGroup {

    /**
     * The default is start/left plus top. onLayout reads the horizontal part through the absolute
     * mask.
     */
    private int gravity = (isRtlSupported() ? Gravity.START : Gravity.LEFT) | Gravity.TOP;

    /**
     * These lists are cleared and refilled within each onLayout, and index i in all three
     * describes the same row.
     */
    private final List<List<View>> lines = new ArrayList<>();
    private final List<Integer> lineHeights = new ArrayList<>();
    private final List<Integer> lineOffsets = new ArrayList<>();

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return createLayoutParams(p);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout, defStyle, 0);
        try {
            int index = a.getInt(R.styleable.FlowLayout_android_gravity, -1);
            // Only a positive gravity attribute is applied; a missing attribute (-1) or 0 keeps
            // the default.
            if (index > 0) {
                setGravity(index);
            }
        } finally {
            a.recycle();
        }
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // This is the inner width available to rows, after horizontal padding.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // lineCount holds the widest row width seen so far, and becomes the measured width when
        // the width spec is not exact.
        int lineCount = 0;
        int height = getPaddingTop() + getPaddingBottom();
        int lineWidth = 0;
        int lineHeight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            boolean lastChild = i == childCount - 1;
            if (child.getVisibility() == GONE) {
                // A hidden final child still has to close the row in progress, or that row's width
                // and height would be left out.
                if (lastChild) {
                    lineCount = Math.max(lineCount, lineWidth);
                    height += lineHeight;
                }
            } else {
                int maxWidth = lineWidth;
                measureChildWithMargins(child, widthMeasureSpec, lineWidth, heightMeasureSpec, height);

                FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

                int childWidth;
                int childWidthMode;
                // Child width rules: MATCH_PARENT fills the inner width minus margins exactly,
                // WRAP_CONTENT (negative) may use up to the inner width, and a fixed size is
                // exact.
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    childWidth = sizeWidth - (lp.leftMargin + lp.rightMargin);
                    childWidthMode = MeasureSpec.EXACTLY;
                } else if (lp.width < 0) {
                    childWidth = sizeWidth;
                    childWidthMode = MeasureSpec.AT_MOST;
                } else {
                    childWidth = lp.width;
                    childWidthMode = MeasureSpec.EXACTLY;
                }

                int childHeight;
                int childHeightMode;
                // Height follows similar rules: a negative size is unbounded when the parent's
                // height is unspecified and otherwise capped at the parent height, while a fixed
                // size is exact.
                if (lp.height < 0) {
                    if (modeHeight == MeasureSpec.UNSPECIFIED) {
                        childHeight = 0;
                        childHeightMode = MeasureSpec.UNSPECIFIED;
                    } else {
                        childHeight = sizeHeight;
                        childHeightMode = MeasureSpec.AT_MOST;
                    }
                } else {
                    childHeight = lp.height;
                    childHeightMode = MeasureSpec.EXACTLY;
                }

                child.measure(MeasureSpec.makeMeasureSpec(childWidth, childWidthMode), MeasureSpec.makeMeasureSpec(childHeight, childHeightMode));
                int childStateWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                int childStateHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                // The wrap check includes margins. With a 100 px inner width and children of 40,
                // 40 and 40, the third gives 80 + 40 > 100, so row one closes at 80 wide and the
                // third child starts row two.
                if (lineWidth + childStateWidth > sizeWidth) {
                    // maxWidth is the row's width before this child, which is the width of the row
                    // being closed.
                    lineCount = Math.max(lineCount, maxWidth);
                    height += lineHeight;
                    lineWidth = childStateWidth;
                    lineHeight = childStateHeight;
                } else {
                    lineWidth += childStateWidth;
                    lineHeight = Math.max(lineHeight, childStateHeight);
                }
                // The last visible child closes the final row, since no later child will trigger a
                // wrap.
                if (lastChild) {
                    lineCount = Math.max(lineCount, lineWidth);
                    height += lineHeight;
                }
            }
        }

        int width = lineCount + getPaddingLeft() + getPaddingRight();

        // An EXACTLY spec wins on either axis. Otherwise the widest row and the summed row
        // heights, each plus padding, are used.
        setMeasuredDimension(modeWidth == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : width, modeHeight == MeasureSpec.EXACTLY ? sizeHeight : height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are rebuilt from scratch on each pass from the measured sizes, so the lists never
        // hold views from an earlier pass.
        lines.clear();
        lineHeights.clear();
        lineOffsets.clear();

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight();
        int lineHeight = 0;
        int lineWidth = 0;
        int childLeft;
        int childTop = getPaddingTop();

        List<View> lineViews = new ArrayList<>();
        // share of a line's free width that goes before its first child
        float widthSize = 0;
        // Masking with HORIZONTAL_GRAVITY_MASK drops the relative bit, so END lands in the RIGHT
        // case and START behaves as LEFT in either layout direction. Any other horizontal value
        // leaves widthSize at 0.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                widthSize = .5f;
                break;
            case Gravity.RIGHT:
                widthSize = 1f;
                break;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childStateWidth = childWidth + lp.leftMargin + lp.rightMargin;
            int childStateHeight = childHeight + lp.topMargin + lp.bottomMargin;

            // This applies the same wrap rule as onMeasure, using the final measured sizes.
            if (lineWidth + childStateWidth > width) {
                lineHeights.add(lineHeight);
                lines.add(lineViews);
                // A row's start x is its free width times widthSize, plus left padding. With a 100
                // px width, an 80 px row and centred gravity, that gives 10 plus padding.
                lineOffsets.add((int) ((width - lineWidth) * widthSize) + getPaddingLeft());

                childTop += lineHeight;

                lineHeight = 0;
                lineWidth = 0;
                lineViews = new ArrayList<>();
            }

            lineWidth += childStateWidth;
            lineHeight = Math.max(lineHeight, childStateHeight);
            lineViews.add(child);
        }
        // The row still open after the loop is stored here, so at least one row is always added,
        // even with no visible children.
        lineHeights.add(lineHeight);
        lines.add(lineViews);
        lineOffsets.add((int) ((width - lineWidth) * widthSize) + getPaddingLeft());

        childTop += lineHeight;

        // childTop now equals top padding plus all row heights, and the leftover height shifts
        // every row down by the same amount. Example: height 300, no top padding and rows
        // totalling 200 give 50 for centre and 100 for bottom.
        int verticalGravityMargin = 0;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                verticalGravityMargin = (height - childTop) / 2;
                break;
            case Gravity.BOTTOM:
                verticalGravityMargin = (height - childTop);
                break;
        }

        int numLines = lines.size();

        // In the second pass, each row's views are placed starting at that row's stored offset,
        // moving down by each row's height.
        childTop = getPaddingTop();
        for (int i = 0; i < numLines; i++) {
            lineHeight = lineHeights.get(i);
            lineViews = lines.get(i);
            int lineViewNum = lineViews.size();
            childLeft = lineOffsets.get(i);

            for (int j = 0; j < lineViewNum; j++) {
                View child = lineViews.get(j);

                if (child.getVisibility() == View.GONE) {
                    continue;
                }

                FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

                // Children asking for MATCH_PARENT height are re-measured to exactly fill their
                // row height minus vertical margins.
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    int childWidthMode;
                    int childWidth;

                    if (lp.width == LayoutParams.MATCH_PARENT) {
                        childWidth = lineWidth;
                        childWidthMode = MeasureSpec.EXACTLY;
                    } else if (lp.width < 0) {
                        childWidth = lineWidth;
                        childWidthMode = MeasureSpec.AT_MOST;
                    } else {
                        childWidth = lp.width;
                        childWidthMode = MeasureSpec.EXACTLY;
                    }

                    child.measure(MeasureSpec.makeMeasureSpec(childWidth, childWidthMode), MeasureSpec.makeMeasureSpec(lineHeight - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
                }

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int textAlign = 0;
                // Per-child gravity only matters when it has a vertical part, and the switch
                // matches whole values. Only CENTER_VERTICAL, CENTER and BOTTOM shift a child down
                // within its row; anything else stays at the row top.
                if (Gravity.isVertical(lp.gravity)) {
                    switch (lp.gravity) {
                        case Gravity.CENTER_VERTICAL:
                        case Gravity.CENTER:
                            textAlign = (lineHeight - childHeight - lp.topMargin - lp.bottomMargin) / 2;
                            break;
                        case Gravity.BOTTOM:
                            textAlign = lineHeight - childHeight - lp.topMargin - lp.bottomMargin;
                            break;
                    }
                }

                // The final position adds the child's margins, its in-row offset and the
                // layout-wide vertical offset. childLeft then advances by the child's full margin
                // box.
                child.layout(childLeft + lp.leftMargin, childTop + lp.topMargin + textAlign + verticalGravityMargin, childLeft + childWidth + lp.leftMargin, childTop + childHeight + lp.topMargin + textAlign + verticalGravityMargin);
                childLeft += childWidth + lp.leftMargin + lp.rightMargin;
            }
            childTop += lineHeight;
        }
    }

    protected FlowLayoutParams createLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayoutParams(p);
    }

    public FlowLayoutParams createLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    /**
     * Children added without params fill both directions.
     */
    protected FlowLayoutParams createDefaultLayoutParams() {
        return new FlowLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only FlowLayoutParams pass this check. Other params fail it, and ViewGroup then converts
        // them through generateLayoutParams(ViewGroup.LayoutParams) when the child is added.
        boolean result = super.checkLayoutParams(p);
        if (result && p instanceof FlowLayoutParams) {
            return true;
        }
        return false;
    }

    /**
     * Missing parts are filled in: no horizontal part becomes START (LEFT below API 14), and no
     * vertical part becomes TOP. Layout is requested only when the passed value differs from the
     * stored one.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setGravity(int gravity) {
        if (this.gravity != gravity) {
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= isRtlSupported() ? Gravity.START : Gravity.LEFT;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            this.gravity = gravity;
            requestLayout();
        }
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * START and the relative gravity constants exist from API 14.
     */
    private static boolean isRtlSupported() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static class FlowLayoutParams extends MarginLayoutParams {

        /**
         * A value of -1 means no per-child gravity, so the child sits at the top of its row.
         */
        public int gravity = -1;

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }

        public FlowLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout);
            try {
                gravity = a.getInt(R.styleable.FlowLayout_Layout_android_layout_gravity, -1);
            } finally {
                a.recycle();
            }
        }

        public FlowLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

    }
}
