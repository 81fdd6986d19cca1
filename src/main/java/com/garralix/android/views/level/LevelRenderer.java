package com.garralix.android.views.level;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Surface;

import java.util.Locale;

/**
 * Draws a horizon line through the middle of the view that stays parallel to the real horizon,
 * and optionally the tilt from the nearest straight position as text. The line turns green
 * within one degree of straight. Nothing is drawn while the device lies nearly flat, where the
 * roll has no meaning.
 */
public class LevelRenderer {
    private static final float LEVEL_TOLERANCE = 1f;
    private static final float FLAT_PITCH = 70f;
    private static final float SMOOTHING = 0.3f;
    private static final int LEVEL_COLOR = Color.rgb(76, 217, 100);

    private final boolean showAngle;
    private final LevelMode mode;
    private final boolean locked;
    private final boolean smooth;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private int width;
    private int height;

    private boolean hasValue;
    private float angle;
    private float pitch;

    /**
     * @param typeface   face of the angle text; null keeps the default
     * @param showAngle  whether the tilt is written under the line
     * @param locked     keeps the first reading and ignores later updates
     * @param smooth     eases the line toward new readings instead of jumping
     */
    public LevelRenderer(Context context, Typeface typeface, int width, int height, boolean showAngle,
                         LevelMode mode, boolean locked, boolean smooth) {
        this.width = width;
        this.height = height;
        this.showAngle = showAngle;
        this.mode = mode;
        this.locked = locked;
        this.smooth = smooth;
        this.density = context.getResources().getDisplayMetrics().density;

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setShadowLayer(density, 0, 0, Color.argb(128, 0, 0, 0));

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        textPaint.setShadowLayer(density, 0, 0, Color.argb(128, 0, 0, 0));
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @param roll     device rotation around the screen normal in degrees, counter-clockwise
     * @param rotation display rotation, Surface.ROTATION_0 to ROTATION_270
     */
    public void update(float pitch, float roll, float azimuth, int rotation) {
        if (locked && hasValue) {
            return;
        }
        // The display turns with the device, so its own rotation is taken off the roll.
        float screenAngle = normalize(roll - rotationDegrees(rotation));
        if (smooth && hasValue) {
            float delta = normalize(screenAngle - angle);
            screenAngle = normalize(angle + delta * SMOOTHING);
        }
        this.angle = screenAngle;
        this.pitch = pitch;
        this.hasValue = true;
    }

    public void draw(Canvas canvas) {
        if (!hasValue || width <= 0 || height <= 0 || Math.abs(pitch) > FLAT_PITCH) {
            return;
        }
        float tilt = tiltFromStraight(angle);
        boolean level = Math.abs(tilt) < LEVEL_TOLERANCE;
        int color = level ? LEVEL_COLOR : Color.WHITE;
        linePaint.setColor(color);
        textPaint.setColor(color);

        float centerX = width / 2f;
        float centerY = height / 2f;
        float halfLength = Math.min(width, height) / 3f;

        canvas.save();
        // Turning the device counter-clockwise turns the horizon clockwise on the screen.
        canvas.rotate(angle, centerX, centerY);
        canvas.drawLine(centerX - halfLength, centerY, centerX + halfLength, centerY, linePaint);
        canvas.restore();

        if (showAngle && mode == LevelMode.ANGLE) {
            String text = String.format(Locale.US, "%.1f°", Math.abs(tilt));
            canvas.drawText(text, centerX, centerY + halfLength / 2f + textPaint.getTextSize(), textPaint);
        }
    }

    /**
     * Signed distance in degrees to the nearest multiple of 90, in (-45, 45].
     */
    private static float tiltFromStraight(float angle) {
        float tilt = angle % 90f;
        if (tilt > 45f) {
            tilt -= 90f;
        } else if (tilt <= -45f) {
            tilt += 90f;
        }
        return tilt;
    }

    /**
     * Wraps an angle into (-180, 180].
     */
    private static float normalize(float angle) {
        float result = angle % 360f;
        if (result > 180f) {
            result -= 360f;
        } else if (result <= -180f) {
            result += 360f;
        }
        return result;
    }

    private static int rotationDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
