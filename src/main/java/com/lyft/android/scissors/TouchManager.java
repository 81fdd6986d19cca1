/*
 * Turns touch input into a pan position and a zoom scale for an image drawn inside a centred
 * viewport. Up to maxPointers slots hold each finger's current and previous coordinates; one
 * finger adds its movement to position, and two fingers multiply scale by the change in their
 * spread. setImageBounds must run before gestures matter: it sizes the viewport and derives the
 * minimum covering scale and the limits within which position, the image centre in view
 * coordinates, is clamped when a finger lifts. applyToMatrix converts the resulting state into a
 * drawing transform.
 */
package com.lyft.android.scissors;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;

import com.garralix.android.util.ViewUtils;

class TouchManager {
    private final CropViewConfig settings;
    private float viewportRatio;

    private final int maxPointers;
    private final TouchPoint[] pointers;
    private final TouchPoint[] previousPointers;

    private int viewportHeight;
    private int viewportWidth;
    private Rect viewportBounds;
    private int imageWidth;
    private int imageHeight;
    private int horizontalLimit;
    private int verticalLimit;
    private float scale;
    private float minScale;
    private float maxScale;
    private TouchPoint position;

    public TouchManager(int numPointers, CropViewConfig settings) {
        maxPointers = numPointers;
        this.settings = settings;
        pointers = new TouchPoint[numPointers];
        previousPointers = new TouchPoint[numPointers];

        // -1 marks a scale not yet set; updateMinScale raises it to the covering minimum.
        scale = -1;
        position = new TouchPoint();

        // Overwritten by updateMinScale once image bounds are known, so the configured minimum
        // holds only before that.
        minScale = settings.getMinScale();
        maxScale = settings.getMaxScale();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public void onTouchEvent(MotionEvent event) {
        // Events for a pointer index at or beyond maxPointers, such as a third finger, are dropped
        // entirely.
        int index = event.getActionIndex();
        if (index >= maxPointers) {
            return;
        }

        // Slots are indexed by pointer index; on a lift the slot that index names is emptied.
        if (isResetAction(event.getActionMasked())) {
            previousPointers[index] = null;
            pointers[index] = null;
        }
        else {
            updatePointers(event);
        }

        handleSinglePointer();
        handleDoublePointer();

        // Position is clamped only on a lift, so a drag may run past the limits and snaps back
        // when a finger is raised.
        if (isResetAction(event.getActionMasked())) {
            clampPosition();
        }
    }

    /**
     * The image is centred on the origin, scaled, then moved so its centre sits at position; a
     * 1000x750 image at scale 1.08 with position (540, 960) spans x from 0 to 1080.
     */
    public void applyToMatrix(Matrix matrix) {
        matrix.postTranslate(-imageWidth / 2.0f, -imageHeight / 2.0f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(position.getX(), position.getY());
    }

    public void setImageBounds(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        this.viewportRatio = settings.getViewportRatio();

        // Holds half the view size, so right and bottom are the view's centre, which clampPosition
        // uses as the resting point.
        viewportBounds = new Rect(0, 0, viewWidth / 2, viewHeight / 2);

        updateViewportSize(imageWidth, imageHeight, viewWidth, viewHeight);

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        // Zero-sized images still get a viewport size, but scale, limits and clamping wait for
        // real bounds.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        updateMinScale();
        updateLimits();
        clampPosition();
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    public float getViewportRatio() {
        return this.viewportRatio;
    }

    public void setViewportRatio(float viewportRatio) {
        this.viewportRatio = viewportRatio;
        this.settings.setViewportRatio(viewportRatio);
    }

    private void handleSinglePointer() {
        if (countPointers() != 1) return;
        // The delta since the previous event is added; a finger's first event has no previous
        // point, so it moves nothing.
        position.add(getPointerPosition(0));
    }

    private void handleDoublePointer() {
        if (countPointers() != 2) {
            return;
        }

        // A pinch changes only scale and limits; position stays where it was.
        updateScale();
        updateLimits();
    }

    private static int halfDifference(int x, int y) {
        // Negative when the scaled image is smaller than the viewport; (1000 - 1080) / 2 gives
        // -40.
        return (int) Math.floor((x - y) / 2.0f);
    }

    private void clampPosition() {
        if (viewportBounds == null) {
            return;
        }

        float x;
        float y;

        // Each axis stays within its limit of the view centre: a 2160-wide scaled image over a
        // 1080 viewport gives horizontalLimit 540, so with centre 540 x stays between 0 and 1080.
        y = position.getY();
        if ((viewportBounds.bottom - y) >= verticalLimit) {
            y = viewportBounds.bottom - verticalLimit;
        } else if (y - viewportBounds.bottom >= verticalLimit) {
            y = viewportBounds.bottom + verticalLimit;
        }

        x = position.getX();
        if (x <= viewportBounds.right - horizontalLimit) {
            x = viewportBounds.right - horizontalLimit;
        } else if (x > viewportBounds.right + horizontalLimit) {
            x = viewportBounds.right + horizontalLimit;
        }
        position.set(x, y);
    }

    private static boolean isResetAction(int action) {
        return action == MotionEvent.ACTION_POINTER_UP ||
                action == MotionEvent.ACTION_UP;
    }

    /**
     * An existing slot moves its coordinates into previousPointers before taking the new ones, a
     * new slot starts with no previous point, and slots past the event's pointer count are
     * cleared.
     */
    private void updatePointers(MotionEvent event) {
        // Store current and previous positions
        for (int i = 0; i < maxPointers; ++i) {
            // We found data for this expected pointer.
            if (i < event.getPointerCount()) {
                float x = event.getX(i);
                float y = event.getY(i);
                if (pointers[i] == null) {
                    pointers[i] = new TouchPoint(x, y);
                    previousPointers[i] = null;
                }
                else {
                    if (previousPointers[i] == null) {
                        previousPointers[i] = new TouchPoint();
                    }
                    previousPointers[i].copy(pointers[i]);
                    pointers[i].set(x, y);
                }
            }
            // The current pointer is unused, reset entire pointer
            else {
                previousPointers[i] = null;
                pointers[i] = null;
            }
        }
    }

    private int countPointers() {
        int count = 0;
        for (TouchPoint pointer : pointers) {
            if (pointer != null) count++;
        }
        return count;
    }

    private boolean hasPointer(int index) {
        return pointers[index] != null;
    }

    private TouchPoint getPointerPosition(int index) {
        if (!hasPointer(index)) return new TouchPoint();
        // With no previous point the current one is used, giving a zero delta.
        TouchPoint last = previousPointers[index] != null
                ? previousPointers[index] : pointers[index];
        return TouchPoint.subtract(pointers[index], last);
    }

    private TouchPoint getPointerMidpoint(int firstPointer, int secondPointer) {
        // Uses the previous pair when both exist, otherwise the current pair, so the first
        // two-finger event compares a spread with itself and leaves scale unchanged.
        TouchPoint midpoint = previousPointers[firstPointer] == null
                || previousPointers[secondPointer] == null
                ? midpoint(pointers[firstPointer], pointers[secondPointer])
                : midpoint(previousPointers[firstPointer], previousPointers[secondPointer]);
        return midpoint;
    }

    /**
     * Returns b minus a, the vector between the two fingers, whose length updateScale reads as
     * their spread.
     */
    private static TouchPoint midpoint(TouchPoint a, TouchPoint b) {
        return TouchPoint.subtract(b, a);
    }

    private void updateScale() {
        TouchPoint now = midpoint(pointers[0], pointers[1]);
        TouchPoint last = getPointerMidpoint(0, 1);
        float nowLength = now.getLength();
        float lastLength = last.getLength();
        float newScale = scale;
        // A zero previous spread leaves scale as it is; otherwise spreads of 200 then 300 multiply
        // it by 1.5, and the result is clamped to minScale and maxScale.
        if (lastLength != 0f) {
            newScale *= nowLength / lastLength;
        }

        newScale = newScale < minScale ? minScale : newScale;
        newScale = newScale > maxScale ? maxScale : newScale;

        this.scale = newScale;
    }

    /**
     * The viewport fills the view along one axis, less twice the padding, and keeps viewRatio on
     * the other; for a 1080x1920 view with ratio 4/3, 4/3 exceeds 0.5625, so the width is 1080 and
     * the height 810.
     */
    private void updateViewportSize(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        final float imageRatio = imageWidth / (float) imageHeight;
        final float vRatio = viewWidth / (float) viewHeight;
        float ratio = this.settings.getViewportRatio();
        float viewRatio = ratio == 0f ? imageRatio : ratio;

        if (viewRatio > vRatio) {
            viewportWidth = viewWidth - settings.getOverlayPadding() * 2;
            viewportHeight = (int) (viewportWidth * (1 / viewRatio));
        } else {
            viewportHeight = viewHeight - settings.getOverlayPadding() * 2;
            viewportWidth = (int) (viewportHeight * viewRatio);
        }

        float thisRatio = (float)viewportWidth / (float)viewportHeight;
        // When the computed ratio differs from 4f/3f as a float, ViewUtils.getAlignedSizeUp
        // supplies a replacement width and height from the width and viewRatio.
        if (thisRatio != 4f/3f) {
            ViewUtils.Size size = ViewUtils.getAlignedSizeUp(viewportWidth, viewRatio);
            viewportWidth = size.width;
            viewportHeight = size.height;
        }
    }

    private void updateMinScale() {
        // The larger ratio makes the scaled image cover the viewport on both axes: a 1000x750
        // image under a 1080x810 viewport gives 1.08.
        minScale = Math.max((float) viewportWidth / imageWidth,
                (float) viewportHeight / imageHeight);
        scale = Math.max(scale, minScale);
    }

    private void updateLimits() {
        // Half the overhang of the scaled image past the viewport on each axis; clampPosition lets
        // position move this far from the view centre.
        horizontalLimit = halfDifference((int) Math.floor(imageWidth * scale), viewportWidth);
        verticalLimit = halfDifference((int) Math.floor(imageHeight * scale), viewportHeight);
    }

    public float getScale() {
        return this.scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public TouchPoint getPosition() {
        return this.position;
    }

    /**
     * Repeats the tail of setImageBounds without resizing the viewport; resetViewport uses it
     * after forcing scale to 0.
     */
    public void recalculate() {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        updateMinScale();
        updateLimits();
        clampPosition();
    }
}
