package com.garralix.android.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BugfixCustomFrameLayout extends FrameLayout {

    /**
     * The four inset values, stored in the order the listener reads them. They stay zero until
     * insets arrive on API 20 or later.
     */
    private int[] insets = new int[4];

    public BugfixCustomFrameLayout(Context context) {
        super(context);
        // Every constructor registers the listener, so inflation and code creation behave the
        // same.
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
            androidx.core.f.s.a(this, new androidx.core.f.p() {
                @Override
                public androidx.core.f.aa a(View v, androidx.core.f.aa insets) {
                    // Below API 20 the insets pass through unchanged and the array is not updated.
                    if (Build.VERSION.SDK_INT >= 20) {
                        BugfixCustomFrameLayout.this.insets[0] = insets.a();
                        BugfixCustomFrameLayout.this.insets[1] = insets.b();
                        BugfixCustomFrameLayout.this.insets[2] = insets.c();
                        BugfixCustomFrameLayout.this.insets[3] = insets.d();
                        // The values are stored before the listener returns new insets built from
                        // zeros.
                        return insets.a(0, 0, 0, 0).f();
                    } else {
                        return insets;
                    }
                }
            });
        }
    }

}
