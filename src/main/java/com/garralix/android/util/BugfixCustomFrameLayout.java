/*
 * Frame layout whose constructors each install a window-insets listener that applies the system
 * window insets as its own padding and then returns the insets zeroed and consumed, so children do
 * not apply them again. The listener is only installed when AndroidVersions.lollipopOrLater is
 * true.
 */
package com.garralix.android.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BugfixCustomFrameLayout extends FrameLayout {

    /**
     * Last applied insets in left, top, right, bottom order, overwritten on each dispatch.
     */
    private int[] insets = new int[4];

    public BugfixCustomFrameLayout(Context context) {
        super(context);
        applyWindowInsets();
    }

    public BugfixCustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyWindowInsets();
    }

    public BugfixCustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyWindowInsets();
    }

    public BugfixCustomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyWindowInsets();
    }

    private void applyWindowInsets() {
        if (AndroidVersions.lollipopOrLater) {
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener() {
                @Override
                public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View v, androidx.core.view.WindowInsetsCompat insets) {
                    // Below API 20 the insets pass through unchanged and the padding is left as it
                    // is.
                    if (Build.VERSION.SDK_INT >= 20) {
                        BugfixCustomFrameLayout.this.insets[0] = insets.getSystemWindowInsetLeft();
                        BugfixCustomFrameLayout.this.insets[1] = insets.getSystemWindowInsetTop();
                        BugfixCustomFrameLayout.this.insets[2] = insets.getSystemWindowInsetRight();
                        BugfixCustomFrameLayout.this.insets[3] = insets.getSystemWindowInsetBottom();
                        v.setPadding(BugfixCustomFrameLayout.this.insets[0], BugfixCustomFrameLayout.this.insets[1],
                                BugfixCustomFrameLayout.this.insets[2], BugfixCustomFrameLayout.this.insets[3]);
                        // The values are stored and applied as padding before the listener returns
                        // new insets built from zeros.
                        return insets.replaceSystemWindowInsets(0, 0, 0, 0).consumeSystemWindowInsets();
                    } else {
                        return insets;
                    }
                }
            });
        }
    }

}
