/*
 * Draws one frame of the like burst into an offscreen bitmap and copies it to the view. Animators
 * drive the two progress values through the Property objects. Each setter stores its value and
 * asks for a redraw, and the outer setter also picks the fill colour. onDraw wipes the buffer,
 * paints the outer disc, clears the inner disc out of it and draws the result. The buffer only
 * exists after onSizeChanged has seen a positive size, so nothing appears before the first real
 * layout.
 */
package com.garralix.android.views.like;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

/**
 * The burst ring of the like animation: a filled circle grows with the outer progress, changing
 * colour as it grows, and a hole grows inside it with the inner progress, so the disc turns into
 * a ring that thins out and vanishes. Both progress values run from 0 to 1.
 */
public class CircleView extends View {
    /**
     * The fill stays START_COLOR while the outer progress is at most 0.5, then blends to END_COLOR
     * as the outer progress runs from 0.5 to 1; see setOuterCircleRadiusProgress.
     */
    private static final int START_COLOR = Color.rgb(255, 87, 34);
    private static final int END_COLOR = Color.rgb(255, 193, 7);

    /**
     * Animatable handles for the two progress values. get and set go through the public accessors,
     * so an animator driving them also gets the colour change and the redraw.
     */
    public static final Property<CircleView, Float> INNER_CIRCLE_RADIUS_PROGRESS =
            new Property<CircleView, Float>(Float.class, "innerCircleRadiusProgress") {
                @Override
                public Float get(CircleView object) {
                    return object.getInnerCircleRadiusProgress();
                }

                @Override
                public void set(CircleView object, Float value) {
                    object.setInnerCircleRadiusProgress(value);
                }
            };

    public static final Property<CircleView, Float> OUTER_CIRCLE_RADIUS_PROGRESS =
            new Property<CircleView, Float>(Float.class, "outerCircleRadiusProgress") {
                @Override
                public Float get(CircleView object) {
                    return object.getOuterCircleRadiusProgress();
                }

                @Override
                public void set(CircleView object, Float value) {
                    object.setOuterCircleRadiusProgress(value);
                }
            };

    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Where this paint draws in the buffer, the CLEAR mode turns every covered pixel fully
     * transparent, and that cuts the hole.
     */
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap bufferBitmap;
    private Canvas bufferCanvas;

    private float outerCircleRadiusProgress;
    private float innerCircleRadiusProgress;
    private int maxCircleSize;

    public CircleView(Context context) {
        super(context);
        init();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        circlePaint.setStyle(Paint.Style.FILL);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer half of the shorter side, so progress 1 makes the circle touch the shorter
        // edges; a 101 x 80 view gives 40.
        maxCircleSize = Math.min(w, h) / 2;
        // The buffer is rebuilt only for a positive size. Before the first such call, onDraw
        // returns without drawing.
        if (w > 0 && h > 0) {
            bufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(bufferBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bufferCanvas == null) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The hole is cleared in an offscreen buffer so whatever lies below the view shows through.
        bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Clearing first matters because the buffer still holds the previous frame. An inner
        // progress equal to or above the outer one clears the whole disc, and nothing is visible.
        bufferCanvas.drawCircle(centerX, centerY, outerCircleRadiusProgress * maxCircleSize, circlePaint);
        bufferCanvas.drawCircle(centerX, centerY, innerCircleRadiusProgress * maxCircleSize, maskPaint);
        canvas.drawBitmap(bufferBitmap, 0, 0, null);
    }

    public void setInnerCircleRadiusProgress(float innerCircleRadiusProgress) {
        this.innerCircleRadiusProgress = innerCircleRadiusProgress;
        // Unlike invalidate, postInvalidate may be called from a thread other than the UI thread.
        postInvalidate();
    }

    public float getInnerCircleRadiusProgress() {
        return innerCircleRadiusProgress;
    }

    public void setOuterCircleRadiusProgress(float outerCircleRadiusProgress) {
        this.outerCircleRadiusProgress = outerCircleRadiusProgress;
        // Maps outer progress 0.5..1 to 0..1 and clamps it. For example, 0.75 gives 0.5, a colour
        // halfway between the two, and 0.3 gives 0.
        float fraction = Math.max(0f, Math.min(1f, (outerCircleRadiusProgress - 0.5f) * 2f));
        circlePaint.setColor((Integer) argbEvaluator.evaluate(fraction, START_COLOR, END_COLOR));
        postInvalidate();
    }

    public float getOuterCircleRadiusProgress() {
        return outerCircleRadiusProgress;
    }
}
