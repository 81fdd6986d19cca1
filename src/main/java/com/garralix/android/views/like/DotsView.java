/*
 * Places two rings of seven coloured dots around the centre of the view from one progress value.
 * setCurrentProgress stores the value and updateDots turns it into a radius and a dot size for
 * each ring, plus a shared alpha; onDraw only reads these results. Size changes and setMaxDotSize
 * go through updateRadii, which recomputes the centre and the largest ring radii and then the
 * dots. DOTS_PROGRESS lets an animator drive the whole sequence.
 */
package com.garralix.android.views.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

/**
 * The dots of the like animation: two rings of dots fly out from the centre as the progress runs
 * from 0 to 1, shrink and fade. The outer ring travels further and shrinks later than the inner
 * one.
 */
public class DotsView extends View {
    private static final int DOTS_COUNT = 7;
    /**
     * Integer division gives 51 degrees, so the seven dots sit at 0, 51, ... 306 degrees and the
     * last gap is 54 degrees.
     */
    private static final int OUTER_DOTS_POSITION_ANGLE = 360 / DOTS_COUNT;
    /**
     * Outer dot i takes COLORS[i % 4], and the inner ring is shifted one colour along.
     */
    private static final int[] COLORS = {
            Color.rgb(255, 193, 7),
            Color.rgb(255, 152, 0),
            Color.rgb(255, 87, 34),
            Color.rgb(244, 67, 54)
    };

    public static final Property<DotsView, Float> DOTS_PROGRESS =
            new Property<DotsView, Float>(Float.class, "dotsProgress") {
                @Override
                public Float get(DotsView object) {
                    return object.getCurrentProgress();
                }

                @Override
                public void set(DotsView object, Float value) {
                    object.setCurrentProgress(value);
                }
            };

    private final Paint[] circlePaints = new Paint[COLORS.length];

    private float maxDotSize;
    private float currentProgress;

    private float centerX;
    private float centerY;
    private float maxOuterDotsRadius;
    private float maxInnerDotsRadius;

    private float currentRadius1;
    private float currentDotSize1;
    private float currentRadius2;
    private float currentDotSize2;

    public DotsView(Context context) {
        super(context);
        init();
    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Default largest dot radius of 3 dp, converted to pixels.
        maxDotSize = 3 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < circlePaints.length; i++) {
            circlePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaints[i].setStyle(Paint.Style.FILL);
            circlePaints[i].setColor(COLORS[i]);
        }
    }

    /**
     * Largest dot radius, in dp.
     */
    public void setMaxDotSize(float maxDotSize) {
        // This uses invalidate rather than postInvalidate, so it must be called on the UI thread.
        this.maxDotSize = maxDotSize * getResources().getDisplayMetrics().density;
        updateRadii();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRadii();
    }

    private void updateRadii() {
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;
        // Two dot sizes are kept free at the edge so full-size dots stay inside the view. A 200 x
        // 200 view at density 2 with 3 dp dots gives 100 - 12 = 88 px for the outer ring and 70.4
        // px for the inner one. The radius never drops below zero.
        maxOuterDotsRadius = Math.max(0f, Math.min(getWidth(), getHeight()) / 2f - maxDotSize * 2);
        maxInnerDotsRadius = 0.8f * maxOuterDotsRadius;
        updateDots();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < DOTS_COUNT; i++) {
            // Angles run from the positive x axis. Because y grows downward on the canvas,
            // increasing angles go clockwise on screen.
            double angle = Math.toRadians(i * OUTER_DOTS_POSITION_ANGLE);
            float x = (float) (centerX + currentRadius1 * Math.cos(angle));
            float y = (float) (centerY + currentRadius1 * Math.sin(angle));
            canvas.drawCircle(x, y, currentDotSize1, circlePaints[i % circlePaints.length]);
        }
        for (int i = 0; i < DOTS_COUNT; i++) {
            // The inner ring sits a little behind the outer one.
            double angle = Math.toRadians(i * OUTER_DOTS_POSITION_ANGLE - 10);
            float x = (float) (centerX + currentRadius2 * Math.cos(angle));
            float y = (float) (centerY + currentRadius2 * Math.sin(angle));
            canvas.drawCircle(x, y, currentDotSize2, circlePaints[(i + 1) % circlePaints.length]);
        }
    }

    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
        // Positions are recomputed right away, so onDraw only reads the current fields.
        updateDots();
        postInvalidate();
    }

    public float getCurrentProgress() {
        return currentProgress;
    }

    private void updateDots() {
        // Worked values: at p = 0.15 the outer ring is at map(0.15, 0, 0.3, 0, 0.8R) = 0.4R; at p
        // = 0.85 its dots are half of maxDotSize; at p = 0.35 the inner dots are at about 0.65 of
        // maxDotSize.
        float p = currentProgress;

        // Outer ring: flies out fast to 80 % of its radius, then drifts to the edge; the dots
        // keep their size until 70 % and then shrink away.
        if (p < 0.3f) {
            currentRadius1 = map(p, 0f, 0.3f, 0f, maxOuterDotsRadius * 0.8f);
        } else {
            currentRadius1 = map(p, 0.3f, 1f, 0.8f * maxOuterDotsRadius, maxOuterDotsRadius);
        }
        currentDotSize1 = p < 0.7f ? maxDotSize : map(p, 0.7f, 1f, maxDotSize, 0f);

        // Inner ring: reaches its radius at 20 % and shrinks in two steps.
        currentRadius2 = p < 0.2f ? map(p, 0f, 0.2f, 0f, maxInnerDotsRadius) : maxInnerDotsRadius;
        if (p < 0.2f) {
            currentDotSize2 = maxDotSize;
        } else if (p < 0.5f) {
            currentDotSize2 = map(p, 0.2f, 0.5f, maxDotSize, 0.3f * maxDotSize);
        } else {
            currentDotSize2 = map(p, 0.5f, 1f, maxDotSize * 0.3f, 0f);
        }

        // Dots are fully opaque until 0.6, then fade linearly: p = 0.8 gives 127.5, truncated to
        // 127. The clamp keeps progress values outside 0..1 from producing an alpha below 0 or
        // above 255.
        int alpha = p < 0.6f ? 255 : (int) map(p, 0.6f, 1f, 255f, 0f);
        alpha = Math.max(0, Math.min(255, alpha));
        for (Paint paint : circlePaints) {
            paint.setAlpha(alpha);
        }
    }

    /**
     * Linear interpolation with no clamping, so values outside the source range extrapolate. Every
     * call here passes a source range of nonzero width.
     */
    private static float map(float value, float fromLow, float fromHigh, float toLow, float toHigh) {
        return toLow + ((value - fromLow) / (fromHigh - fromLow) * (toHigh - toLow));
    }
}
