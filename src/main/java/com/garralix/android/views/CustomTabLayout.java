/*
 * Draws a tab bar with a transparent circular hole cut at its top centre and a shadow drawable
 * around it. initCircle prepares a hardware layer and a clearing paint, and dispatchDraw cuts the
 * hole after the tabs are drawn, using radius, holeY and currentXOffset. createRevealAnimator
 * animates radius and holeY, and each frame invalidates so the hole is redrawn.
 */
package com.garralix.android.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ErrorLogger;
import com.google.android.material.tabs.TabLayout;

public class CustomTabLayout extends TabLayout {

    /**
     * This implies lollipopOrLaterCopy, so dispatchDraw only uses clearPaint and mShadowDrawable
     * when initCircle has created them.
     */
    static final boolean circleEnabled = AndroidVersions.lollipopOrLaterCopy && !AppConstants.isEditingEnabled;

    private Paint clearPaint;

    private Drawable mShadowDrawable;

    /* circle attrs */
    private int circleVisibility = VISIBLE;
    int radius;
    static int holeBaseY;
    int holeY;
    static int holeRadius; //bottom_bar_app_button_size/2 + bottom_bar_app_button_radius_spacing
    int currentXOffset = 0;

    public CustomTabLayout(Context context) {
        super(context);
        initCircle();
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCircle();
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initCircle();
    }

    private void initCircle() {
        if (AndroidVersions.lollipopOrLaterCopy) {
            try {
                setWillNotDraw(false);
                // A CLEAR paint needs an offscreen layer so that it erases only this view's
                // pixels, letting whatever lies behind show through the hole.
                setLayerType(LAYER_TYPE_HARDWARE, null);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            // Zero means no instance has loaded the dimensions yet; later instances reuse the
            // shared static values.
            if (holeRadius == 0) {
                final int spacing = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_app_button_radius_spacing);
                holeRadius = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_app_button_size) / 2 + spacing;
                holeBaseY = 0;
            }

            radius = holeRadius;
            holeY = holeBaseY;

            mShadowDrawable = ResourceUtils.getDrawable(R.drawable.bottom_bar_hole_shadow);
            this.circleVisibility = VISIBLE;

            clearPaint = new Paint();
            clearPaint.setAntiAlias(AndroidVersions.lollipopOrLaterCopy);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    public void setCircleVisibility(int visibility){
        if (AndroidVersions.lollipopOrLaterCopy && visibility != circleVisibility){
            circleVisibility = visibility;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Cutting the hole after the children are drawn clears tab content inside it too; the
        // shadow is drawn last so the clear does not erase it.
        super.dispatchDraw(canvas);

        if (circleEnabled && circleVisibility == VISIBLE) {
            final int centerX = getWidth() / 2;
            canvas.drawCircle(centerX + currentXOffset, holeY, radius, clearPaint);

            int left = centerX - radius + currentXOffset;
            // The shadow bounds form a square of side 2 * radius centred on the top edge,
            // regardless of holeY: a width of 1080 and a radius of 40 give (500, -40, 580, 40).
            mShadowDrawable.setBounds(left, -radius, radius * 2 + left, radius);
            mShadowDrawable.draw(canvas);
        }
    }

    /**
     * This does not invalidate, so the new offset only appears on the next draw.
     */
    public void setCurrentXOffset(int xOffset) {
        currentXOffset = xOffset;
    }

    /**
     * Circle Animation
     **/

    public Animator createRevealAnimator(boolean fadeIn) {
        // Returns null when the circle is disabled, and the set is returned unstarted, so callers
        // must check for null and start it themselves.
        if (circleEnabled) {

            // Fading in returns the hole to holeRadius at the top edge; fading out shrinks it to 0
            // while its centre moves to mid-height, both starting from the current values.
            float toRadius = fadeIn ? holeRadius : 0;
            float toCircleY = fadeIn ? holeBaseY : getHeight() / 2;

            ValueAnimator radiusAnimator = ValueAnimator.ofFloat(radius, toRadius);
            radiusAnimator.addUpdateListener(this::onRadiusUpdate);

            ValueAnimator circleYAnimator = ValueAnimator.ofFloat(holeY, toCircleY);
            circleYAnimator.addUpdateListener(this::onCenterYUpdate);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(radiusAnimator, circleYAnimator);

            return set;
        } else {
            return null;
        }
    }

    private void onRadiusUpdate(ValueAnimator animation) {
        // The boxed Float is truncated to an int.
        radius = (int) (float) animation.getAnimatedValue();
        invalidate();
    }

    private void onCenterYUpdate(ValueAnimator animation) {
        holeY = (int) (float) animation.getAnimatedValue();
        invalidate();
    }

}
