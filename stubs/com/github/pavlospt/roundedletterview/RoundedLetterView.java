// Stand-in for pavlospt's RoundedLetterView (no registry serves it): a filled circle in the
// background color with the title text centred on it in white.
package com.github.pavlospt.roundedletterview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

public class RoundedLetterView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String titleText = "";

    public RoundedLetterView(Context context) {
        super(context);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTitleText(String title) {
        titleText = title;
        invalidate();
    }

    /** Text size in pixels. */
    public void setTitleSize(float titleSize) {
        titlePaint.setTextSize(titleSize);
        invalidate();
    }

    public void setTextTypeface(Typeface typeface) {
        titlePaint.setTypeface(typeface);
        invalidate();
    }

    /** The color of the circle. */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        circlePaint.setColor(backgroundColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), circlePaint);
        // The baseline is moved down so the text's box is centred vertically.
        float baseline = centerY - (titlePaint.descent() + titlePaint.ascent()) / 2f;
        canvas.drawText(titleText, centerX, baseline, titlePaint);
    }
}
