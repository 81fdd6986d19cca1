/*
 * Draws a vertical exposure scale of tick marks with a triangular marker on its left edge, and
 * lets the user drag that marker. The position is kept in value as a fraction from the top, while
 * every public setter, getter and listener call uses the inverted form where 1 means top. Setters
 * and the animator only change value and invalidate. onDraw turns value into a clamped pixel
 * position, stores the draw height and the clamp bounds that onTouchEvent relies on, and posts a
 * position report after each frame. Touch input therefore maps correctly only after at least one
 * completed draw.
 */
package com.garralix.android.views;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.ViewAnimations;

public class ExposureSliderView extends View {
    Paint tickPaint, fillPaint, outlinePaint;
    Path trianglePath;
    Point topPoint, bottomPoint, tipPoint;
    int mode;
    boolean touchDisabled;

    private int minY, maxY, drawHeight, triangleYPos;
    boolean dragging;
    ValueAnimator animator;
    /**
     * These are sized once from the first instance's context and then shared by every instance,
     * because initPaints only fills them while triangleSize is null.
     */
    static Integer triangleSize, trackInset, lineThickness,
            defaultColor;
    ExposureSliderListener listener;
    // fraction of the height from the top, 0 = top ... 1 = bottom
    private float value = .5f;
    int markerColor;
    /**
     * Posted from onDraw, so the listener hears the marker's pixel position through the view's
     * message queue after the frame rather than in the middle of drawing.
     */
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onPositionChanged(triangleYPos);
        }
    };
    /**
     * Of the 13 ticks, indexes 0, 3, 6, 9 and 12 are drawn full width and the rest are short
     * marks.
     */
    int tickCount = 13;
    int tickInterval = 3;

    public ExposureSliderView(Context context) {
        super(context);
        initPaints();
    }

    public ExposureSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();

    }

    public ExposureSliderView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    @TargetApi(21)
    public ExposureSliderView(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    /**
     * Called from each constructor. The outline paint is a faint black hairline drawn over every
     * tick and the marker to give them an edge. The marker colour starts as the default and is
     * copied into fillPaint lazily in onDraw.
     */
    private void initPaints() {
        mode = 1;
        if (triangleSize == null) {
            triangleSize = ScreenUtils.dpToPx(this.getContext(), 8);
            trackInset = ScreenUtils.dpToPx(this.getContext(), 10);
            lineThickness = ScreenUtils.dpToPx(this.getContext(), 2);
            defaultColor = ResourceUtils.getColor(R.color.camera_components_color);
        }
        if (tickPaint == null) {
            tickPaint = new Paint(Paint.DITHER_FLAG);
            tickPaint.setColor(defaultColor);
            tickPaint.setAntiAlias(true);
            tickPaint.setFilterBitmap(true);
            tickPaint.setDither(true);
            tickPaint.setStrokeWidth(ScreenUtils.dpToPx(this.getContext(), 1));
        }
        if (fillPaint == null) {
            fillPaint = new Paint(Paint.DITHER_FLAG);
            fillPaint.setColor(defaultColor);
            fillPaint.setAntiAlias(true);
            fillPaint.setFilterBitmap(true);
            fillPaint.setDither(true);
        }
        if (outlinePaint == null) {
            outlinePaint = new Paint(Paint.DITHER_FLAG);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setColor(Color.BLACK);
            outlinePaint.setStrokeWidth(1);
            outlinePaint.setStrokeCap(Paint.Cap.ROUND);
            outlinePaint.setFilterBitmap(true);
            outlinePaint.setAntiAlias(true);
            outlinePaint.setAlpha(50);
        }
        markerColor = defaultColor;
    }

    /**
     * Animates the stored value from where it is now to 1 - value, cancelling any earlier run
     * first so two animators never write value at once. Nothing goes to onValueChanged; the
     * listener only gets the per-frame position reports posted from onDraw. An argument equal to
     * the current value starts no animation.
     */
    public void setValueAnimated(float value) {
        if (1 - value != this.value && this.value >= 0 && this.value <= 1) {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(this.value, 1 - value);

            animator.setInterpolator(ViewAnimations.accelerateDecelerateInterpolator);
            animator.addUpdateListener(this::onAnimationUpdate);
            animator.start();
        }
    }

    /**
     * Each frame replaces value with the interpolated fraction and redraws.
     */
    private void onAnimationUpdate(ValueAnimator animation) {
        this.value = (float) animation.getAnimatedValue();
        this.invalidate();
    }

    public void setValue(float value) {
        setValueAndNotify(value, false);
    }

    /**
     * The argument uses the public orientation (1 = top) and is stored inverted. A running
     * animation is cancelled so its next frame can't overwrite the new value. With notify, an
     * unchanged value is reported too, as a drag's commit on release needs.
     */
    public void setValueAndNotify(float value, boolean notify) {
        // Example: setValueAndNotify(0.25f, true) stores 0.75, so the marker sits three quarters
        // of the way down, and the listener receives 0.25 back.
        if ((1 - value != this.value || notify) && this.value >= 0 && this.value <= 1) {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            this.value = 1 - value;
            invalidate();

            if (notify && listener != null) {
                listener.onValueChanged(1 - this.value);
            }

        }
    }

    /**
     * @return of 0 ... 1, 1=top
     */
    public float getValue() {
        return 1 - this.value;
    }

    /**
     * Falls back from the laid-out height to the measured height and then to the layout params, so
     * a draw before layout still gets a size where one is known.
     */
    private int getDrawHeight() {
        int h = this.getHeight();
        if (h == 0) {
            h = this.getMeasuredHeight();
        }
        if (h == 0 && this.getLayoutParams() != null) {
            h = this.getLayoutParams().height;
        }
        return h;
    }

    /**
     * Uses the same fallback chain as getDrawHeight, applied to width.
     */
    private int getDrawWidth() {
        int w = this.getWidth();
        if (w == 0) {
            w = this.getMeasuredWidth();
        }
        if (w == 0 && this.getLayoutParams() != null) {
            w = this.getLayoutParams().width;
        }
        return w;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getDrawWidth();
        drawHeight = getDrawHeight();

        // The height is split into tickCount + 1 equal gaps, leaving a margin above and below the
        // ticks. With a 280 px view, 280 / 14 = 20, giving ticks at y = 20, 40 ... 260.
        int tickSpacing = (int) (drawHeight / (tickCount + 1));

        // Ticks start to the right of the marker's width plus an inset, which leaves the left
        // strip free for the triangle.
        int leftX = triangleSize + trackInset;

        int spacePerSide = (int) (width - leftX);
        for (int i = 0; i < tickCount; i++) {
            int yPos = (i + 1) * tickSpacing;
            if (i % tickInterval == 0) {
                canvas.drawRect(leftX, yPos, width, yPos + lineThickness, tickPaint);
                canvas.drawRect(leftX, yPos, width, yPos + lineThickness, outlinePaint);
            } else {
                // A short tick is a square lineThickness wide whose left edge sits at the midpoint
                // of the span right of leftX.
                canvas.drawRect(leftX + spacePerSide / 2, yPos, leftX + spacePerSide / 2
                        + lineThickness, yPos + lineThickness, tickPaint);
                canvas.drawRect(leftX + spacePerSide / 2, yPos, leftX + spacePerSide / 2
                        + lineThickness, yPos + lineThickness, outlinePaint);
            }
        }
        // These bounds come from the first and last tick. In the 280 px example they are minY 20
        // and maxY 260, and onTouchEvent reads them.
        minY = tickSpacing;
        maxY = drawHeight - tickSpacing;

        // TRIANGLE
        int halfTriangle = triangleSize / 2;
        // Example: value 0.5 on 280 px gives 140. Value 0.02 gives 6, which is raised to minY 20,
        // so the marker never passes the outermost ticks.
        triangleYPos = Math.round(drawHeight * value);
        if (triangleYPos <= minY)
            triangleYPos = minY;
        else if (triangleYPos > maxY)
            triangleYPos = maxY;
        if (fillPaint.getColor() != markerColor) {
            fillPaint.setColor(markerColor);
        }
        if (topPoint == null) {
            topPoint = new Point();
            bottomPoint = new Point();
            tipPoint = new Point();
        }
        // The triangle's flat side lies on the left edge and is triangleSize tall, centred on
        // triangleYPos, with its tip pointing right at x = triangleSize.
        topPoint.x = 0;
        topPoint.y = triangleYPos - halfTriangle;
        bottomPoint.x = 0;
        bottomPoint.y = triangleYPos + halfTriangle;
        tipPoint.x = triangleSize;
        tipPoint.y = triangleYPos;
        if (trianglePath == null) {
            trianglePath = new Path();
        } else {
            trianglePath.reset();
        }
        trianglePath.moveTo(topPoint.x, topPoint.y);
        trianglePath.lineTo(bottomPoint.x, bottomPoint.y);
        trianglePath.lineTo(tipPoint.x, tipPoint.y);
        trianglePath.lineTo(topPoint.x, topPoint.y);
        trianglePath.close();

        canvas.drawPath(trianglePath, fillPaint);
        canvas.drawPath(trianglePath, outlinePaint);

        // Posting once per draw means each animation frame and each drag step triggers a position
        // report.
        if (listener != null) {
            this.post(notifyRunnable);
        }
    }

    /**
     * Returning true for every action keeps the gesture coming to this view after ACTION_DOWN.
     * When touch is disabled, the event goes to View's default handling instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchDisabled) {
            int action = event.getAction();
            // A press only arms dragging; the marker moves on the first MOVE, not on the press
            // itself.
            if (action == MotionEvent.ACTION_DOWN) {
                dragging = true;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
            } else if (action == MotionEvent.ACTION_UP) {
                dragging = false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (dragging) {
                    float y = event.getY();
                    // Outside the tick range the stored value snaps to 0 or 1, which onDraw then
                    // clamps to minY or maxY. Inside the range, y is divided by the full draw
                    // height: with height 280 and y = 70, 0.25 is stored and 0.75 is reported.
                    if (y < 0 || y < minY)// DRAGGING OUT OF BOUNDS
                        y = 0;
                    else if (y > maxY) // DRAGGING OUT OF BOUNDS
                        y = 1;
                    else
                        y = y / drawHeight;
                    // A drag overrides any running animation, so the animation's frames can't pull
                    // the marker back.
                    if (animator != null && animator.isRunning()) {
                        animator.cancel();
                    }
                    if (value != y) {
                        value = y;
                        invalidate();
                        if (listener != null) {
                            listener.onValueChanged(1 - value);
                        }
                    }
                }
            }

            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setDisableTouchEvents(boolean disable) {
        touchDisabled = disable;
    }

    public interface ExposureSliderListener {
        void onValueChanged(float value);

        void onPositionChanged(int yPos);
    }

    public void setExposureSliderViewListener(ExposureSliderListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the height from the latest draw, which is 0 until the view has drawn once.
     */
    public int getCalcHeight() {
        return drawHeight;
    }

    /**
     * A null colour restores the default. The view only redraws when the colour actually changes.
     */
    public void setMarkerColor(Integer color) {

        if (color == null && markerColor != defaultColor) {
            markerColor = defaultColor;
            invalidate();
        } else if (color != null && markerColor != color) {
            markerColor = color;
            invalidate();
        }
    }

    /**
     * Returns the clamped pixel position from the latest draw, the same number posted to
     * onPositionChanged.
     */
    public int getCurrentTriangleYPos() {
        return triangleYPos;
    }
}
