/*
 * A Toolbar that never consumes touches itself; returning false lets touches its children don't
 * handle pass on, unlike the base Toolbar, which consumes them.
 */
package com.garralix.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.Toolbar;

public class ToolbarWrapper extends Toolbar {
    public ToolbarWrapper(Context context) {
        super(context);
    }

    public ToolbarWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        return false;
    }
}
