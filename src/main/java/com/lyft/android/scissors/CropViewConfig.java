/*
 * Holds the crop view's tuning values with fixed defaults and fills them from the CropView styled
 * attributes. The ratio and scale setters turn non-positive input into a default, so readers never
 * see a negative ratio or a non-positive maximum scale.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

class CropViewConfig {

    /**
     * 0 means no fixed ratio; TouchManager then uses the image's own width over height.
     */
    private float viewportRatio = 0f;
    private float maxScale = 10;
    private float minScale = 0;
    /**
     * Subtracted on both sides of the viewport along whichever axis it fills.
     */
    private int overlayPadding = 0;
    private int overlayColor = 0xc8000000;
    private int shape = 0;

    /**
     * The color of the space around the viewport.
     */
    public int getOverlayColor() {
        return overlayColor;
    }

    void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
    }

    /**
     * Padding between the view edges and the viewport.
     */
    public int getOverlayPadding() {
        return overlayPadding;
    }

    void setOverlayPadding(int overlayPadding) {
        this.overlayPadding = overlayPadding;
    }

    /**
     * Ratio of the viewport - width / height.
     */
    public float getViewportRatio() {
        return viewportRatio;
    }

    void setViewportRatio(float viewportRatio) {
        // Any ratio at or below zero, such as -1.5, is stored as 0 and so means follow the image.
        this.viewportRatio = viewportRatio <= 0 ? 0f : viewportRatio;
    }

    /**
     * The maximum scale that is allowed.
     */
    public float getMaxScale() {
        return maxScale;
    }

    void setMaxScale(float maxScale) {
        // Zero or negative falls back to 10.
        this.maxScale = maxScale <= 0 ? 10 : maxScale;
    }

    /**
     * The minimum scale that is allowed.
     * Defaults to allow fully zooming out.
     */
    public float getMinScale() {
        return minScale;
    }

    void setMinScale(float minScale) {
        // Negative input is stored as 0, which allows fully zooming out.
        this.minScale = minScale <= 0 ? 0 : minScale;
    }

    public int getShape() { return this.shape; }
    public void setShape(int shape) { this.shape = shape; }

    /**
     * Without attributes the defaults are returned untouched; otherwise each value passes through
     * its setter, so XML input gets the same normalisation, and the TypedArray is recycled once
     * read.
     */
    public static CropViewConfig fromAttributes(Context context, AttributeSet attributes) {
        CropViewConfig settings = new CropViewConfig();
        if (attributes == null) {
            return settings;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.CropView);
        settings.setViewportRatio(typedArray.getFloat(R.styleable.CropView_cropviewViewportRatio, 0f));
        settings.setMaxScale(typedArray.getFloat(R.styleable.CropView_cropviewMaxScale, 10));
        settings.setMinScale(typedArray.getFloat(R.styleable.CropView_cropviewMinScale, 0));
        settings.setOverlayColor(
                typedArray.getColor(R.styleable.CropView_cropviewViewportOverlayColor, 0xc8000000));
        settings.setOverlayPadding(
                typedArray.getDimensionPixelSize(R.styleable.CropView_cropviewViewportOverlayPadding, 0));
        settings.setShape(typedArray.getInt(R.styleable.CropView_cropviewShape, 0));
        typedArray.recycle();
        return settings;
    }
}
