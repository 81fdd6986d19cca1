/*
 * A variant of the body input layout that uses the localized rounded typeface for the layout and
 * its edit text.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class TextInputLayoutLogo extends TextInputLayoutBody {

    public TextInputLayoutLogo(Context context) {
        super(context);
    }

    public TextInputLayoutLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputLayoutLogo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Invoked from the superclass constructor before this class's fields exist.
     */
    @Override
    public Typeface getDefaultTypeface() {
        return FontProvider.getLocalizedRoundedTypeface(getContext());
    }
}
