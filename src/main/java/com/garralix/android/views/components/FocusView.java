package com.garralix.android.views.components;

import android.content.Context;
import android.view.View;

/**
 * Transparent overlay laid over the camera preview. It takes no touches, so taps still reach the
 * preview below it for focusing.
 */
public class FocusView extends View {

    public FocusView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(true);
    }
}
