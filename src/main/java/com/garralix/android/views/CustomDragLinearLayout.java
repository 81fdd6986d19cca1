package com.garralix.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Vertical LinearLayout whose rows can be reordered by dragging their handle. While a row is
 * dragged it follows the finger; once its middle passes the middle of a neighbour the two swap
 * places and the swap listener is told the old and new index. Near the edges of the container
 * scroll view the scroll view is scrolled along.
 */
public class CustomDragLinearLayout extends LinearLayout {

    public interface Listener {
        void onItemTouched();
    }

    public interface OnViewSwapListener {
        void onViewSwap(View view, int from, View otherView, int to);
        void onDragStarted();
        void onDragFinished();
    }

    private static final int SCROLL_EDGE_DP = 48;
    private static final int SCROLL_STEP_DP = 12;
    private static final int DRAG_ELEVATION_DP = 4;

    private Listener listener;
    private OnViewSwapListener swapListener;
    private ScrollView containerScrollView;

    private View dragView;
    private float dragStartRawY;
    private float swapOffset;
    private int dragStartScrollY;

    public CustomDragLinearLayout(Context context) {
        this(context, null);
    }

    public CustomDragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setContainerScrollView(ScrollView scrollView) {
        this.containerScrollView = scrollView;
    }

    public void setCustomDragLinearLayoutListener(Listener listener) {
        this.listener = listener;
    }

    public void setOnViewSwapListener(OnViewSwapListener swapListener) {
        this.swapListener = swapListener;
    }

    public void addDraggableView(View child, View dragHandle) {
        addView(child);
        makeDraggable(child, dragHandle);
    }

    public void addDraggableView(View child, View dragHandle, int index) {
        addView(child, index);
        makeDraggable(child, dragHandle);
    }

    private void makeDraggable(final View child, View dragHandle) {
        dragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onHandleTouch(child, event);
            }
        });
    }

    private boolean onHandleTouch(View child, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onItemTouched();
                }
                startDrag(child, event.getRawY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragView == child) {
                    onDragMove(event.getRawY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragView == child) {
                    finishDrag();
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(View child, float rawY) {
        dragView = child;
        dragStartRawY = rawY;
        swapOffset = 0;
        dragStartScrollY = containerScrollView != null ? containerScrollView.getScrollY() : 0;
        // The parents must not take the gesture over as a scroll while a row is dragged.
        requestDisallowInterceptTouchEvent(true);
        child.setTranslationZ(dpToPx(DRAG_ELEVATION_DP));
        if (swapListener != null) {
            swapListener.onDragStarted();
        }
    }

    private void onDragMove(float rawY) {
        scrollIfNearEdge();
        updateTranslation(rawY);
        if (isLayoutRequested()) {
            // The last swap is not laid out yet, so the row tops still show the old order.
            return;
        }

        int index = indexOfChild(dragView);
        float middle = dragView.getTop() + dragView.getTranslationY() + dragView.getHeight() / 2f;
        if (index < getChildCount() - 1) {
            View next = getChildAt(index + 1);
            if (middle > next.getTop() + next.getHeight() / 2f) {
                // The dragged row moves down by the distance between the two bottoms.
                float shift = next.getBottom() - dragView.getBottom();
                swap(index, next, index + 1, shift);
                updateTranslation(rawY);
                return;
            }
        }
        if (index > 0) {
            View previous = getChildAt(index - 1);
            if (middle < previous.getTop() + previous.getHeight() / 2f) {
                // The dragged row moves up to where the previous row started.
                float shift = previous.getTop() - dragView.getTop();
                swap(index, previous, index - 1, shift);
                updateTranslation(rawY);
            }
        }
    }

    /**
     * Moves the neighbour to the other side of the dragged row. The dragged row itself stays
     * attached, so its handle keeps receiving the touch stream.
     */
    private void swap(int from, View other, int to, float shift) {
        removeView(other);
        addView(other, from);
        swapOffset += shift;
        if (swapListener != null) {
            swapListener.onViewSwap(dragView, from, other, to);
        }
    }

    private void updateTranslation(float rawY) {
        int scrolled = containerScrollView != null ? containerScrollView.getScrollY() - dragStartScrollY : 0;
        dragView.setTranslationY(rawY - dragStartRawY + scrolled - swapOffset);
    }

    private void scrollIfNearEdge() {
        if (containerScrollView == null) {
            return;
        }
        int[] scrollLocation = new int[2];
        int[] viewLocation = new int[2];
        containerScrollView.getLocationOnScreen(scrollLocation);
        dragView.getLocationOnScreen(viewLocation);
        int edge = (int) dpToPx(SCROLL_EDGE_DP);
        int step = (int) dpToPx(SCROLL_STEP_DP);
        int top = viewLocation[1] - scrollLocation[1];
        int bottom = top + dragView.getHeight();
        if (top < edge) {
            containerScrollView.scrollBy(0, -step);
        } else if (bottom > containerScrollView.getHeight() - edge) {
            containerScrollView.scrollBy(0, step);
        }
    }

    private void finishDrag() {
        final View view = dragView;
        dragView = null;
        requestDisallowInterceptTouchEvent(false);
        view.animate().translationY(0).translationZ(0).setDuration(150).start();
        if (swapListener != null) {
            swapListener.onDragFinished();
        }
    }

    private float dpToPx(int dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
