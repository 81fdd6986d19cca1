/*
 * Button in FontProvider.getLocalizedRoundedBoldTypeface; each constructor forwards to the
 * matching ButtonBody constructor, which applies the font this override returns.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class ButtonBold extends ButtonBody {

    /**
     * Uses ButtonBody's API 21 constructor, so the same minimum version applies here.
     */
    public ButtonBold(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ButtonBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ButtonBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonBold(Context context) {
        super(context);
    }

    @Override
    public Typeface getDefaultTypeface() {
        // Called during ButtonBody's constructor, before this class's fields exist.
        return FontProvider.getLocalizedRoundedBoldTypeface(getContext());
    }
}
