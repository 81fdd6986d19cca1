/*
 * Button in FontProvider.getLocalizedRoundedTypeface that extends Button directly rather than
 * ButtonBody, so it repeats the pattern of applying the font at the end of each constructor.
 */
package com.garralix.android.views.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.garralix.android.common.FontProvider;

public class ButtonLogo extends Button {

    public ButtonLogo(Context context) {
        super(context);
        applyDefaultTypeface();
    }

    public ButtonLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    public ButtonLogo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Placed after super so the font replaces any typeface the attributes set.
        applyDefaultTypeface();
    }

    /**
     * Relies on Button's four-argument constructor, which exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ButtonLogo(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyDefaultTypeface();
    }

    /**
     * Private, so a subclass can change the font only through getDefaultTypeface, which runs
     * before that subclass's fields are set.
     */
    private void applyDefaultTypeface() {
        setTypeface(getDefaultTypeface());
    }

    public Typeface getDefaultTypeface() {
        return FontProvider.getLocalizedRoundedTypeface(getContext());
    }
}
