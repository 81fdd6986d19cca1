// Stand-in for ExoPlayer 2.x (pre-2.9) ui.AspectRatioFrameLayout: a FrameLayout that keeps the
// width/height ratio it is given. Resize modes: 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

public final class AspectRatioFrameLayout extends FrameLayout {

    private float aspectRatio;
    private int resizeMode;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public void setAspectRatio(float widthHeightRatio) {
        if (aspectRatio != widthHeightRatio) {
            aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (aspectRatio <= 0 || width == 0 || height == 0 || resizeMode == 3) {
            return;
        }
        // Above 0 the content is wider than this view, below 0 taller.
        float difference = aspectRatio / ((float) width / height) - 1;
        // Any nonzero difference resizes here, even a tiny one; ExoPlayer's class instead keeps
        // the measured size when the difference is within one percent.
        switch (resizeMode) {
            case 1:
                height = (int) (width / aspectRatio);
                break;
            case 2:
                width = (int) (height * aspectRatio);
                break;
            case 4:
                if (difference > 0) {
                    width = (int) (height * aspectRatio);
                } else {
                    height = (int) (width / aspectRatio);
                }
                break;
            default:
                if (difference > 0) {
                    height = (int) (width / aspectRatio);
                } else {
                    width = (int) (height * aspectRatio);
                }
                break;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
