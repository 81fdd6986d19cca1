/*
 * A ViewPager whose swiping and smooth scrolling are both off by default and can be switched on
 * separately.
 */
package com.garralix.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean swipeEnabled = false;
    private boolean smoothScrollEnabled = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // The page change animates only when smooth scrolling is enabled and the caller also
        // requests it.
        smoothScroll = smoothScrollEnabled && smoothScroll;

        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        // The one-argument form never animates, whatever smoothScrollEnabled holds.
        setCurrentItem(item, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swiping off, super never runs and the pager consumes no touches, so the page cannot
        // be dragged while its children still receive events.
        return isSwipeEnabled() && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeEnabled() && super.onInterceptTouchEvent(event);
    }

    public void setSwipeEnable(boolean enable) {
        swipeEnabled = enable;
    }


    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSmoothScrollEnabled(boolean enable) {
        smoothScrollEnabled = enable;
    }
}
