/*
 * A frame that sizes itself to a width-to-height ratio taken from the XML ratio attribute or from
 * setRatio. When defaultDimension is 0, the incoming width decides the height; any other value
 * makes the incoming height decide the width. With a ratio of 0, both dimensions are measured from
 * the same deciding spec, which gives a square.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.util.ErrorLogger;

public class SquareFrameLayout extends FrameLayout {

    private float ratio = 0f;
    private int defaultDimension = 0;

    public SquareFrameLayout(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray a = null;

        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.SquareFrameLayout, 0, 0);
            ratio = a.getFloat(R.styleable.SquareFrameLayout_ratio, 0f);
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (a != null) {
                // Recycled in finally so the TypedArray is released on both success and failure.
                a.recycle();
            }
        }
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * Any nonzero value switches measuring to height-driven.
     */
    public void setDefaultDimenSpec(int defaultDimension) {
        this.defaultDimension = defaultDimension;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio != 0f) {
            int width;
            int height;
            if (defaultDimension == 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
                // For example, width 300 with ratio 1.5 gives height 200; in height-driven mode,
                // height 200 gives width 300.
                height = Math.round(width / ratio);
            } else {
                height = MeasureSpec.getSize(heightMeasureSpec);
                width = Math.round(height * ratio);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            // The deciding spec is passed for both width and height.
            int dimen = defaultDimension == 0 ? widthMeasureSpec : heightMeasureSpec;
            super.onMeasure(dimen, dimen);
        }
    }
}
