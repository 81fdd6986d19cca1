/*
 * A RelativeLayout with the same drawing guards as SafeEditorFrameLayout, plus one around draw,
 * the top entry point. draw calls onDraw and dispatchDraw, and dispatchDraw calls drawChild. An
 * error is therefore caught and logged at the innermost guard, and the outer guards see a normal
 * return. Each guard logs through ErrorLogger, wraps the error in ShouldNeverHappenException and
 * lets drawing go on.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.util.ErrorLogger;

public class SafeEditorRelativeLayout extends RelativeLayout {

    public SafeEditorRelativeLayout(Context context) {
        super(context);
    }

    public SafeEditorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeEditorRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SafeEditorRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void draw(Canvas canvas) {
        try {
            // draw also paints the background, foreground and scroll bars, so an error there,
            // outside the inner guards, skips the rest of this view's frame.
            super.draw(canvas);
        } catch (Throwable ex) {
            ErrorLogger.log(new ShouldNeverHappenException("SafeEditorFrameLayout onDraw error", ex));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable ex) {
            ErrorLogger.log(new ShouldNeverHappenException("SafeEditorFrameLayout onDraw error", ex));
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        try {
            return super.drawChild(canvas, child, drawingTime);
        } catch (Throwable ex) {
            ErrorLogger.log(new ShouldNeverHappenException("SafeEditorFrameLayout drawChild error", ex));
            // False reports that no invalidate was issued for this child.
            return false;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // Catches errors thrown while dispatching to children but outside any single drawChild
            // call.
            super.dispatchDraw(canvas);
        } catch (Throwable ex) {
            ErrorLogger.log(new ShouldNeverHappenException("SafeEditorFrameLayout dispatchDraw error", ex));
        }
    }
}
