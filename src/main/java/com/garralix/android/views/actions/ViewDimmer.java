package com.garralix.android.views.actions;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Paints a rectangle the size of targetView in the set color and alpha; the owning view calls draw
 * from its own drawing.
 */
public class ViewDimmer {
    View targetView;
    Paint paint;
    int color=0, alpha=0;
    boolean enabled = true;

    public ViewDimmer(View targetView) {
        this.targetView = targetView;
    }

    public void draw(Canvas canvas) {
        if (!enabled) {
            return;
        }

        // The Paint is created on first draw with the values stored so far; setters before that
        // only store them.
        if (paint == null) {
            paint = new Paint(Paint.DITHER_FLAG);
            // setAlpha must follow setColor, since setColor also replaces the paint's alpha.
            paint.setColor(color);
            paint.setAlpha(alpha);
        }

        if (paint != null) {
            canvas.drawRect(0, 0, targetView.getWidth(), targetView.getHeight(), paint);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Progress 0 gives alpha 255 and 1 gives 0; 0.5 gives 127 after truncation. Values outside
     * 0..1 land outside 0–255.
     */
    public void setFadeProgress(float progress) {
        setAlpha((int) (255 - (progress * 255)));
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * Alpha value that will be used when this dimmer is enabled.
     *
     * @param alpha 0-255
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (paint != null) {
            paint.setAlpha(alpha);
        }
    }

    /**
     * Color that will be used to dim the View when this dimmer is enabled.
     * <p/>
     * Default is {@link android.graphics.Color#TRANSPARENT};
     */
    public void setColor(int color) {
        this.color = color;
        if (paint != null) {
            paint.setColor(color);
        }
    }
}
