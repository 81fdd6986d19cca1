/*
 * Draws a level indicator from the device orientation. Each onSensorEvent reads an
 * OrientationSnapshot from the activity given to setActivity, passes its pitch, roll, azimuth and
 * rotation to a LevelRenderer, and redraws. Without an activity, sensor events are ignored.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.SensorEvent;
import android.util.AttributeSet;
import android.view.View;

import com.garralix.android.views.level.LevelMode;
import com.garralix.android.views.level.LevelRenderer;
import com.garralix.android.views.level.OrientationSnapshot;

public class LevelView extends View {
    Activity activity;
    LevelRenderer renderer;

    public LevelView(Context context) {
        super(context);
    }

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public LevelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until the first sensor event creates the renderer, drawing and size changes are skipped.
        if (renderer != null)
            renderer.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderer != null)
            renderer.setSize(w, h);
    }

    public void onSensorEvent(SensorEvent event) {
        if (activity != null) {

            OrientationSnapshot sample = OrientationSnapshot.capture(activity);

            // The renderer is created lazily with the view's current size, which is 0 before
            // layout. onSizeChanged passes on the real size after any later change.
            if (renderer == null) {
                renderer = new LevelRenderer(this.getContext(), null, this.getWidth(),
                        this.getHeight(), true, LevelMode.ANGLE, false, true);
                renderer.setSize(this.getWidth(), this.getHeight());
            }

            renderer.update(sample.pitch, sample.roll, sample.azimuth, sample.rotation);

            // Every sensor event requests a redraw, so the drawing rate follows the sensor rate.
            this.invalidate();
        }
    }
}
