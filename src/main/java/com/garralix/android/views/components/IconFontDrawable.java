/*
 * Draws a single glyph from an icon font, looked up by name in FontProvider.ICON_CODES and centred
 * in square bounds. Every size setter funnels into setSize(), which sets a square intrinsic size
 * and matching bounds, while draw() derives the text size from the current bounds height on each
 * call. Colour, alpha and colour filter all go onto one TextPaint built in initPaint(). toBitmap()
 * renders the glyph into a new ARGB bitmap at the intrinsic size. A name with no entry in the map
 * draws nothing.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import com.garralix.android.R;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;

/**
 * Android Drawable displaying font text.
 */
public class IconFontDrawable extends Drawable {

    private String text;
    /**
     * Null when text has no entry in ICON_CODES, in which case draw() paints nothing.
     */
    private Character icon;
    private Context context;

    private boolean stateEnabled = false;
    /**
     * Start at -1, but the constructor's initPaint() already applies 24dp, so toBitmap() only
     * falls back to the default if setSize(-1) was called.
     */
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;

    private Paint paint;

    private int insetX = 0;
    private int gravity = -1;
    private int spacing = -1;
    private int insetY = 0;

    private int alpha = 255;
    private PorterDuff.Mode tintMode;
    private ColorFilter colorFilter;
    private int color;

    @Override
    public boolean isStateful() {
        return true;
    }

    public IconFontDrawable(Context context, String text) {
        tintMode = PorterDuff.Mode.SRC_IN;
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        // Passes false so setting the initial text does not call invalidateSelf().
        this.setText(text, false);
        this.initPaint();
    }

    public IconFontDrawable(Context context, int textRes) {
        this(context, context.getResources().getString(textRes));
    }

    public IconFontDrawable setText(String text, boolean invalidate) {
        this.text = text;
        // An unknown key leaves icon null, which makes draw() skip painting.
        this.icon = FontProvider.ICON_CODES.get(text);
        if (invalidate) {
            this.invalidateSelf();
        }

        return this;
    }

    public void initPaint() {
        // Flag 1 is ANTI_ALIAS_FLAG; centre alignment makes the x given to drawText the glyph's
        // horizontal middle.
        this.paint = new TextPaint(1);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setUnderlineText(false);
        this.paint.setAntiAlias(true);
        paint.setTypeface(FontProvider.getMaterialDesignTypeface(context));
        this.paint.setColor(ResourceUtils.getColor(R.color.gray));
        // Default size, which also sets the bounds to a square of that size.
        this.setTextSizeDp(24);
    }

    public IconFontDrawable setTextSizeRes(int textSizeRes) {
        return this.setSize(this.context.getResources().getDimensionPixelSize(textSizeRes));
    }

    public IconFontDrawable setTextSizeDp(int size) {
        return this.setSize(ScreenUtils.dpToPx(context, size));
    }

    /**
     * Width and height always match, and bounds reset to (0, 0, size, size); e.g. size 48 gives
     * 48x48 bounds.
     */
    public IconFontDrawable setSize(int size) {
        this.intrinsicWidth = size;
        this.intrinsicHeight = this.intrinsicWidth;
        this.setBounds(0, 0, this.intrinsicWidth, this.intrinsicHeight);
        this.invalidateSelf();
        return this;
    }

    public IconFontDrawable setColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // The alpha channel is dropped: the paint gets the colour at full alpha while the field
        // keeps the original ARGB value.
        this.paint.setColor(Color.rgb(r, g, b));
        this.color = color;
        this.invalidateSelf();
        return this;
    }

    public IconFontDrawable setColorRes(int colorRes) {
        setColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.intrinsicWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        if (icon != null) {
            Rect textBounds = new Rect();

            Rect bounds = getBounds();
            int height = bounds.height();

            String printableIcon = String.valueOf(icon);
            // Text size equals the bounds height, so the glyph scales with whatever bounds were
            // set.
            paint.setTextSize(height);

            paint.getTextBounds(printableIcon, 0, 1, textBounds); // needed
            // to set
            // bounds

            int textHeight = textBounds.height();
            // Baseline that centres the measured glyph box vertically: height 48 with box top -40
            // and bottom 4 (textHeight 44) gives (48 - 44) / 2 + 44 - 4 = 42, so the glyph spans 2
            // to 46.
            float textBottom = (height - textHeight) / 2f + textHeight - textBounds.bottom;

            // Half the width works as x because the paint is centre-aligned.
            canvas.drawText(printableIcon, bounds.width() / 2f, textBottom, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void clearColorFilter() {
        this.colorFilter = null;
        paint.setColorFilter(null);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the glyph covers only part of its bounds.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    public Bitmap toBitmap() {
        // Falls back to 24dp only when a dimension was left at -1.
        if (intrinsicWidth == -1 || intrinsicHeight == -1) {
            useDefaultSize();
        }

        Bitmap bitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Forces FILL, and the change stays on the paint for later draws.
        setPaintStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(bitmap);
        // Bounds now match the bitmap, which equals the intrinsic size, so draw() fills it.
        setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        draw(canvas);
        return bitmap;
    }

    public IconFontDrawable useDefaultSize() {
        setTextSizeDp(24);
        return this;
    }

    public void setPaintStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    /**
     * Picks the right or left arrow glyph resource; the explicit 24dp matches the size the
     * constructor already set.
     */
    public static IconFontDrawable createArrow(Context context, boolean right) {
        IconFontDrawable result;
        if (right) {
            result = new IconFontDrawable(context, R.string.icon_arrow_right);
        } else {
            result = new IconFontDrawable(context, R.string.icon_arrow_left);
        }

        result.setTextSizeDp(24);

        return result;
    }
}
