/*
 * A FrameLayout that gives a ViewDimmer mask its canvas after the children are drawn, so anything
 * the mask draws lands on top of them. The setters only forward to that dimmer, which each
 * constructor creates before any draw can happen.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garralix.android.views.actions.ViewDimmer;

public class FrameLayoutMaskView extends FrameLayout {
    private ViewDimmer maskDecorator;

    public FrameLayoutMaskView(Context context) {
        super(context);
        initMask();
    }

    public FrameLayoutMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMask();
    }

    public FrameLayoutMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMask();
    }

    @TargetApi(21)
    public FrameLayoutMaskView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initMask();
    }

    private void initMask() {
        maskDecorator = new ViewDimmer(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Order matters here: drawing the mask before super would put the children over it.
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
