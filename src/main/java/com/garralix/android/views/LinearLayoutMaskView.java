/*
 * A LinearLayout that gives a ViewDimmer mask its canvas after the children are drawn, so anything
 * the mask draws covers them. The setters only forward to that dimmer, which each constructor
 * creates before any draw can happen.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garralix.android.views.actions.ViewDimmer;

public class LinearLayoutMaskView extends LinearLayout {
    private ViewDimmer maskDecorator;

    public LinearLayoutMaskView(Context context) {
        super(context);
        initMask();
    }

    public LinearLayoutMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMask();
    }

    public LinearLayoutMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMask();
    }

    @TargetApi(21)
    public LinearLayoutMaskView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initMask();
    }

    private void initMask() {
        maskDecorator = new ViewDimmer(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Children are drawn first and the mask after them. Swapping these two calls would put the
        // children on top of the mask.
        super.dispatchDraw(canvas);
        maskDecorator.draw(canvas);
    }

    public void setDrawMaskEnable(boolean enable) {
        maskDecorator.setEnabled(enable);
    }

    /**
     * The float overload goes to setFadeProgress and the int overload to setAlpha. An int argument
     * such as 128 therefore takes the alpha path rather than the fade progress path.
     */
    public void setMaskAlpha(float alpha) {
        maskDecorator.setFadeProgress(alpha);
    }

    public int getMaskAlpha() {
        return maskDecorator.getAlpha();
    }

    public void setMaskAlpha(int alpha) {
        maskDecorator.setAlpha(alpha);
    }

    public void setMaskColor(int color) {
        maskDecorator.setColor(color);
    }

    public ViewDimmer getDecorator() {
        return maskDecorator;
    }
}
