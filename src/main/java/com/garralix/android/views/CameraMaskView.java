/*
 * Draws a camera viewfinder overlay: translucent bands above and below a clear window, with four
 * thin guide lines at golden-ratio positions. initDimensions fixes every coordinate once from the
 * display width, and onDraw only reads those fields, building its paints lazily on the first draw.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.ViewUtils;

public class CameraMaskView extends View {

    private int viewWidth;
    private int windowTop;
    private int windowBottom;
    private int maskBottom;
    private int maskColor;
    private Paint maskPaint;
    private Paint linePaint;
    private float leftLineX, rightLineX, topLineY, bottomLineY;

    private int offsetY;

    public CameraMaskView(Context context) {
        super(context);
        initDimensions();
    }

    public CameraMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions();
    }

    public CameraMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimensions();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CameraMaskView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDimensions();
    }

    private void initDimensions() {
        this.offsetY = 0;
        viewWidth = ScreenUtils.getDisplayMetrics(getContext()).widthPixels;
        // This is the height of a 3:4 portrait frame; a 1080-pixel-wide display gives 1440.
        int expectedHeight = Math.round(viewWidth * (4.0f / 3));
        int keyboardPadding = ViewUtils.getKeyboardPadding(getContext(), expectedHeight);

        // This is the height of a 4:3 window; a width of 1080 gives 810.
        int windowHeight = Math.round(viewWidth / (4.0f / 3));

        maskColor = ResourceUtils.getColor(R.color.transparent_black_80);
        // The window is centred in the height left after keyboard padding: with padding 0, (1440 -
        // 810) / 2 = 315, and windowBottom = 1440 - 315 = 1125.
        windowTop = (expectedHeight - keyboardPadding - windowHeight) / 2;
        windowBottom = (expectedHeight - keyboardPadding) - windowTop;

        // Because windowBottom is (expectedHeight - keyboardPadding) minus windowTop, this sum
        // equals expectedHeight - keyboardPadding exactly, so the lower band is as tall as the
        // upper one.
        maskBottom = windowBottom + windowTop;

        /** 1 / 1.618 the golden ratio **/
        leftLineX = viewWidth / 1.6180339f;
        // At width 1080, leftLineX is about 667.5 and rightLineX about 412.5, placing them
        // symmetrically about the centre.
        rightLineX = viewWidth - leftLineX;

        int windowHeightAccounted = windowBottom - windowTop;
        float windowHeightLine = windowHeightAccounted / 1.6180339f;
        // A window 810 tall gives an offset of about 500.6, so topLineY is about 815.6 and
        // bottomLineY about 624.4.
        topLineY = windowTop + windowHeightLine;
        bottomLineY = windowBottom - windowHeightLine;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both paints are created once and reused on every later frame.
        if (maskPaint == null) {
            maskPaint = new Paint(Paint.DITHER_FLAG);
            maskPaint.setColor(maskColor);
            maskPaint.setAntiAlias(false);
            maskPaint.setFilterBitmap(false);
            maskPaint.setDither(false);
        }

        if (linePaint == null) {
            linePaint = new Paint(Paint.DITHER_FLAG);
            linePaint.setColor(Color.BLACK);
            linePaint.setStrokeWidth(ScreenUtils.dpToPx(getContext(), 1));
            linePaint.setAntiAlias(false);
            linePaint.setFilterBitmap(false);
            linePaint.setDither(false);
            // This must follow setColor, which also sets alpha; 255 * 0.45 rounds to 115.
            linePaint.setAlpha(Math.round(255 * 0.45f));
        }

        // The upper band ends at the window top and the lower band starts at its bottom, so the
        // window between them is never painted.
        canvas.drawRect(0, offsetY, getWidth(), windowTop + offsetY, maskPaint);
        canvas.drawRect(0, windowBottom + offsetY, getWidth(), maskBottom + offsetY, maskPaint);

        /** Guide lines **/
        canvas.drawLine(leftLineX, windowTop + offsetY, leftLineX, windowBottom + offsetY, linePaint);
        canvas.drawLine(rightLineX, windowTop + offsetY, rightLineX, windowBottom + offsetY, linePaint);
        canvas.drawLine(0, topLineY + offsetY, viewWidth, topLineY + offsetY, linePaint);
        canvas.drawLine(0, bottomLineY + offsetY, viewWidth, bottomLineY + offsetY, linePaint);
    }
}
