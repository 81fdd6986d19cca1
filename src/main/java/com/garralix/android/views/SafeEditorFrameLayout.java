/*
 * A FrameLayout whose drawing steps (its own drawing, dispatching to its children, and drawing
 * each child) catch any Throwable, log it through ErrorLogger wrapped in
 * ShouldNeverHappenException, and return normally. A failing draw skips only the rest of that step
 * for the current frame, and the app keeps running.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.util.ErrorLogger;

public class SafeEditorFrameLayout extends FrameLayout {
    public SafeEditorFrameLayout(Context context) {
        super(context);
    }

    public SafeEditorFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeEditorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SafeEditorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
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
            // drawChild catches errors for each child, so one failing child does not stop its
            // siblings from drawing.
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
            // Errors from a child's own drawing are caught in drawChild first; this guard catches
            // anything else thrown while dispatching, which skips the remaining children for this
            // frame.
            super.dispatchDraw(canvas);
        } catch (Throwable ex) {
            ErrorLogger.log(new ShouldNeverHappenException("SafeEditorFrameLayout dispatchDraw error", ex));
        }
    }
}
