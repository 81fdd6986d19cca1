/*
 * A ScrollView that reports scroll deltas, reaching or leaving the bottom of its content, and raw
 * touches to optional listeners, and can freeze scrolling during multi-finger moves and keep focus
 * out of its children. onTouchEvent sets the public multiTouch flag on every event, and scrollBy
 * and scrollTo do nothing while it is set. onScrollChanged drives both scroll listeners, using
 * scrollEndNotified so that onScrollEnd fires once each time the bottom is reached.
 * setDisableFocus switches the three focus overrides together.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ObservableScrollView extends ScrollView {
    private OnScrollChangedListener scrollListener;
    private ScrollEndingListener endingListener;
    private boolean focusDisabled;
    /**
     * Starts true so the first arrival at the bottom is reported; it is set true again whenever
     * the view is scrolled above the end.
     */
    private boolean scrollEndNotified = true;

    public boolean multiTouch = false;
    OnTouchListener touchListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public void setOnScrollChangedListener(final OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    public void setScrollEndingListener(ScrollEndingListener listener) {
        endingListener = listener;
    }

    public void setOnTouchEventListener(OnTouchListener onTouchEventListener) {
        this.touchListener = onTouchEventListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // True only for a MOVE with two or more pointers; any other event clears it, and scrolling
        // is allowed again.
        multiTouch = ev.getPointerCount() >= 2 && ev.getAction() == MotionEvent.ACTION_MOVE;
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
            // A multi-finger move skips ScrollView handling only when a touch listener is set;
            // without one the event reaches super, but scrollBy and scrollTo still ignore
            // requests.
            if (multiTouch) {
                return multiTouch;
            }
        }

        return super.onTouchEvent(ev);
    }

    public void notifyScrollChanged() {
        final int xScroll = getScrollX();
        final int yScroll = getScrollY();
        // Same old and new values give deltas of 0 to the scroll listener, but the bottom check
        // below still runs against the current position.
        onScrollChanged(xScroll, yScroll, xScroll, yScroll);
    }

    @Override
    public void scrollBy(int x, int y) {
        if (multiTouch) return;
        super.scrollBy(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (multiTouch) return;
        super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(final int xScroll, final int yScroll, final int oldXScroll, final int oldYScroll) {
        super.onScrollChanged(xScroll, yScroll, oldXScroll, oldYScroll);
        if (scrollListener != null) {
            scrollListener.onScrolled(
                    xScroll - oldXScroll,
                    yScroll - oldYScroll
            );
        }

        if (endingListener != null) {
            // Needs at least one child once an ending listener is set; the last child is measured
            // against the viewport.
            final View view = getChildAt(getChildCount() - 1);
            // Example: child bottom 2000, height 800, scrollY 1200 gives 0, which counts as at the
            // end; scrollY 1100 gives 100, which counts as away from it.
            final int diff = view.getBottom() - (getHeight() + getScrollY());

            if (diff <= 0) {
                if (scrollEndNotified) {
                    scrollEndNotified = false;
                    if (endingListener != null) {
                        endingListener.onScrollEnd();
                    }
                }
            } else {
                // Fires on every scroll change above the end, not once.
                endingListener.onScrollAwayFromEnd();
                scrollEndNotified = true;
            }
        }
    }

    public void setDisableFocus(final boolean disableFocus) {
        this.focusDisabled = disableFocus;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Reporting true while disabled ends the focus request, so no descendant takes focus.
        return focusDisabled || super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public ArrayList<View> getFocusables(int direction) {
        // An empty list leaves focus search nothing to find inside this view.
        return (focusDisabled) ? (new ArrayList<View>()) : super.getFocusables(direction);
    }

    @Override
    public void requestChildFocus(final View child, final View focused) {
        // Skipping super also stops ScrollView from scrolling to bring the focused child into
        // view.
        if (!focusDisabled) super.requestChildFocus(child, focused);
    }

    public interface OnScrollChangedListener {
        void onScrolled(int dx, int dy);
    }

    public interface ScrollEndingListener {
        void onScrollEnd();
        void onScrollAwayFromEnd();
    }
}
